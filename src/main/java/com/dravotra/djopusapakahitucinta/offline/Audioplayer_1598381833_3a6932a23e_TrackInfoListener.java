package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381833_3a6932a23e_TrackInfoListener implements TrackInfoListener
{
    final Audioplayer_1598381833_3a6932a23e this$0;
    final AudioItem val$item;
    
    Audioplayer_1598381833_3a6932a23e_TrackInfoListener(final Audioplayer_1598381833_3a6932a23e outer, final AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed first. Dialog 2 opens only after every info field is set, so it shows
        // this item.
        this.this$0.removeDialog(3);
        Audioplayer_1598381833_3a6932a23e.finishTrackInfoRequest(this.this$0);
        this.this$0.infoTitle = val$item.title;
        // Without track info, artist, album and genre are cleared so values from an earlier item
        // don't show. The comment is always cleared.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = val$item.path;
        Audioplayer_1598381833_3a6932a23e.updateTrackInfo(this.this$0);
        this.this$0.trackInfoReady = true;
        Audioplayer_1598381833_3a6932a23e.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
