package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381244_3ff0ab91ae_NoTrackInfo implements Runnable {
  final Audioplayer_1598381244_3ff0ab91ae this$0;
  final AudioItem val$item;

  Audioplayer_1598381244_3ff0ab91ae_NoTrackInfo(
      Audioplayer_1598381244_3ff0ab91ae audioplayer_1598381244_3ff0ab91ae,
      final AudioItem val$item) {
    this.val$item = val$item;
    this.this$0 = audioplayer_1598381244_3ff0ab91ae;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audioplayer_1598381244_3ff0ab91ae.finishTrackInfoRequest(this.this$0);
    Audioplayer_1598381244_3ff0ab91ae.prepareTrackInfoDialog(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.path;
    Audioplayer_1598381244_3ff0ab91ae.updateTrackInfo(this.this$0);
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
