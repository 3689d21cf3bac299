/*
 * A successful download goes, with the stored activity and item, to the activity's static
 * handleDownloadedTrack. An error updates lastDownloadError only when its code matches.
 */
package com.dravotra.djopusapakahitucinta.offline;

/**
 * Download callbacks bound to one AudioItem.
 */
final class Audioplayer_1598381565_f0088b619a_DownloadListener implements TrackDownloader.DownloadListener {
    final Audioplayer_1598381565_f0088b619a activity;
    final AudioItem item;

    Audioplayer_1598381565_f0088b619a_DownloadListener(Audioplayer_1598381565_f0088b619a activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(Track track) {
        // The track is passed on unchanged along with the item captured at construction.
        Audioplayer_1598381565_f0088b619a.handleDownloadedTrack(activity, item, track);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 store the message. All other codes are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastDownloadError = message;
        }
    }
}
