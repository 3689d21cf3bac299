package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381833_3a6932a23e_NoTrackInfo implements Runnable
{
    final Audioplayer_1598381833_3a6932a23e this$0;
    final AudioItem val$item;
    
    Audioplayer_1598381833_3a6932a23e_NoTrackInfo(final Audioplayer_1598381833_3a6932a23e outer, final AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        // Shows the same dialog as a successful lookup, but only the title and path come from the
        // item.
        this.this$0.removeDialog(3);
        Audioplayer_1598381833_3a6932a23e.finishTrackInfoRequest(this.this$0);
        Audioplayer_1598381833_3a6932a23e.prepareTrackInfoDialog(this.this$0);
        this.this$0.infoTitle = val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = val$item.path;
        Audioplayer_1598381833_3a6932a23e.updateTrackInfo(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
