package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381244_3ff0ab91ae$17 implements TrackInfoListener {
  final Audioplayer_1598381244_3ff0ab91ae this$0;
  final AudioItem val$item;

  Audioplayer_1598381244_3ff0ab91ae$17(
      Audioplayer_1598381244_3ff0ab91ae audioplayer_1598381244_3ff0ab91ae,
      final AudioItem val$item) {
    this.val$item = val$item;
    this.this$0 = audioplayer_1598381244_3ff0ab91ae;
  }

  /**
   * With no info, artist, album and genre are blanked rather than kept from the previous item.
   * notes is always cleared. dialogReady is set before showDialog(2).
   */
  @Override
  public final void onTrackInfo(final TrackInfo info) {
    this.this$0.removeDialog(3);
    Audioplayer_1598381244_3ff0ab91ae.access$5300(this.this$0);
    this.this$0.title = this.val$item.title;
    if (info != null) {
      this.this$0.artist = info.artist;
      this.this$0.album = info.album;
      this.this$0.genre = info.genre;
    } else {
      this.this$0.artist = "";
      this.this$0.album = "";
      this.this$0.genre = "";
    }
    this.this$0.notes = "";
    this.this$0.source = this.val$item.source;
    Audioplayer_1598381244_3ff0ab91ae.access$5100(this.this$0);
    this.this$0.dialogReady = true;
    Audioplayer_1598381244_3ff0ab91ae.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
