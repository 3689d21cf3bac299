package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381833_3a6932a23e_DownloadListener implements TrackDownloader.DownloadListener
{
    final Audioplayer_1598381833_3a6932a23e this$0;
    final AudioItem val$item;
    
    Audioplayer_1598381833_3a6932a23e_DownloadListener(final Audioplayer_1598381833_3a6932a23e outer, final AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }
    
    @Override
    public final void onDownloaded(final Track track) {
        // Hands the item and its downloaded track back to the outer activity.
        Audioplayer_1598381833_3a6932a23e.handleDownloadedTrack(this.this$0, val$item, track);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep their message; other failures are ignored here.
        if (code == -3 || code == -1) {
            this.this$0.lastDownloadError = message;
        }
    }
}
