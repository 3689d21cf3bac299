package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381244_3ff0ab91ae$18 implements Runnable {
  final Audioplayer_1598381244_3ff0ab91ae this$0;
  final AudioItem val$item;

  Audioplayer_1598381244_3ff0ab91ae$18(
      Audioplayer_1598381244_3ff0ab91ae audioplayer_1598381244_3ff0ab91ae,
      final AudioItem val$item) {
    this.val$item = val$item;
    this.this$0 = audioplayer_1598381244_3ff0ab91ae;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audioplayer_1598381244_3ff0ab91ae.access$5300(this.this$0);
    Audioplayer_1598381244_3ff0ab91ae.access$5500(this.this$0);
    this.this$0.title = this.val$item.title;
    this.this$0.artist = "";
    this.this$0.album = "";
    this.this$0.genre = "";
    this.this$0.notes = "";
    this.this$0.source = this.val$item.source;
    Audioplayer_1598381244_3ff0ab91ae.access$5100(this.this$0);
    this.this$0.dialogReady = true;
    this.this$0.showDialog(2);
  }
}
