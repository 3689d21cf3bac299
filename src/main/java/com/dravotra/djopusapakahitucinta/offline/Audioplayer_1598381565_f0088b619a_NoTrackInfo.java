package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381565_f0088b619a_NoTrackInfo implements Runnable {
    final Audioplayer_1598381565_f0088b619a this$0;
    final AudioItem val$a;

    Audioplayer_1598381565_f0088b619a_NoTrackInfo(Audioplayer_1598381565_f0088b619a player,
            AudioItem item) {
        this$0 = player;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1598381565_f0088b619a.finishTrackInfoRequest(this$0);
        Audioplayer_1598381565_f0088b619a.prepareTrackInfoDialog(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$a.description;
        Audioplayer_1598381565_f0088b619a.updateTrackInfo(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
