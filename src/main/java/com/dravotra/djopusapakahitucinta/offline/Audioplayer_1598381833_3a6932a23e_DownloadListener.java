/*
 * Download callback for one AudioItem. A finished track goes back to the activity's static
 * handleDownloadedTrack together with the stored item. A failure may set the activity's
 * lastDownloadError.
 */
package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381833_3a6932a23e_DownloadListener implements TrackDownloader.DownloadListener
{
    /**
     * Both references are final and fixed at construction, so later callbacks always act on this
     * activity and item.
     */
    final Audioplayer_1598381833_3a6932a23e activity;
    final AudioItem item;
    
    Audioplayer_1598381833_3a6932a23e_DownloadListener(final Audioplayer_1598381833_3a6932a23e activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(final Track track) {
        // Hands the item and its downloaded track back to the outer activity.
        Audioplayer_1598381833_3a6932a23e.handleDownloadedTrack(this.activity, item, track);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep their message; other failures are ignored here.
        if (code == -3 || code == -1) {
            this.activity.lastDownloadError = message;
        }
    }
}
