package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381244_3ff0ab91ae_TrackInfoListener implements TrackInfoListener {
  final Audioplayer_1598381244_3ff0ab91ae this$0;
  final AudioItem val$item;

  Audioplayer_1598381244_3ff0ab91ae_TrackInfoListener(
      Audioplayer_1598381244_3ff0ab91ae audioplayer_1598381244_3ff0ab91ae,
      final AudioItem val$item) {
    this.val$item = val$item;
    this.this$0 = audioplayer_1598381244_3ff0ab91ae;
  }

  /**
   * With no info, artist, album and genre are blanked rather than kept from the previous item.
   * infoComment is always cleared. trackInfoReady is set before showDialog(2).
   */
  @Override
  public final void onTrackInfo(final TrackInfo info) {
    this.this$0.removeDialog(3);
    Audioplayer_1598381244_3ff0ab91ae.finishTrackInfoRequest(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    if (info != null) {
      this.this$0.infoArtist = info.artist;
      this.this$0.infoAlbum = info.album;
      this.this$0.infoGenre = info.genre;
    } else {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.path;
    Audioplayer_1598381244_3ff0ab91ae.updateTrackInfo(this.this$0);
    this.this$0.trackInfoReady = true;
    Audioplayer_1598381244_3ff0ab91ae.prepareTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
