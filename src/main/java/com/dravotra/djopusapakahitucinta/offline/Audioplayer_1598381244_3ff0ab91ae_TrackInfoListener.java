/*
 * Completes a track-info request for one AudioItem. It removes dialog 3 and finishes the request.
 * It writes title and path from the item and artist, album and genre from the TrackInfo. Then it
 * updates the activity and prepares and shows dialog 2.
 */
package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381244_3ff0ab91ae_TrackInfoListener implements TrackInfoListener {
  final Audioplayer_1598381244_3ff0ab91ae activity;
  final AudioItem item;

  Audioplayer_1598381244_3ff0ab91ae_TrackInfoListener(
      Audioplayer_1598381244_3ff0ab91ae activity,
      final AudioItem item) {
    this.item = item;
    this.activity = activity;
  }

  /**
   * With no info, artist, album and genre are blanked rather than kept from the previous item.
   * infoComment is always cleared. trackInfoReady is set before showDialog(2).
   */
  @Override
  public final void onTrackInfo(final TrackInfo info) {
    this.activity.removeDialog(3);
    Audioplayer_1598381244_3ff0ab91ae.finishTrackInfoRequest(this.activity);
    this.activity.infoTitle = this.item.title;
    if (info != null) {
      // The values are copied unchecked, so a null field inside a non-null TrackInfo passes
      // through as null.
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoGenre = info.genre;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer_1598381244_3ff0ab91ae.updateTrackInfo(this.activity);
    this.activity.trackInfoReady = true;
    // Preparation follows updateTrackInfo, so it runs with every field already set.
    Audioplayer_1598381244_3ff0ab91ae.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
