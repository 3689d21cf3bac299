/*
 * Fallback runnable for an item without track info. It dismisses dialog 3, finishes the request
 * and prepares the dialog. It then fills title and path from the item, blanks artist, album, genre
 * and comment, updates the activity, marks the info ready and shows dialog 2.
 */
package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381244_3ff0ab91ae_NoTrackInfo implements Runnable {
  final Audioplayer_1598381244_3ff0ab91ae activity;
  final AudioItem item;

  Audioplayer_1598381244_3ff0ab91ae_NoTrackInfo(
      Audioplayer_1598381244_3ff0ab91ae activity,
      final AudioItem item) {
    this.item = item;
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audioplayer_1598381244_3ff0ab91ae.finishTrackInfoRequest(this.activity);
    Audioplayer_1598381244_3ff0ab91ae.prepareTrackInfoDialog(this.activity);
    this.activity.infoTitle = this.item.title;
    // Blank strings replace any values left by the previous item.
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer_1598381244_3ff0ab91ae.updateTrackInfo(this.activity);
    // Set before showDialog(2), so the flag is already true when the dialog opens.
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
  }
}
