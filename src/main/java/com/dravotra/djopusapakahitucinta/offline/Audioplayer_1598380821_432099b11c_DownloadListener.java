/*
 * Receives download callbacks for one AudioItem. On success it passes the track and the item it
 * holds to the activity's static handleDownloadedTrack. On failure it may store the message in the
 * activity's lastDownloadError field.
 */
package com.dravotra.djopusapakahitucinta.offline;

/**
 * Download callback for one item; it forwards a finished track to the activity and keeps certain
 * error messages.
 */
final class Audioplayer_1598380821_432099b11c_DownloadListener implements TrackDownloader.DownloadListener
{

    /**
     * Both fields are final and set once in the constructor, so every callback reports against the
     * item this listener was created for.
     */
    final Audioplayer_1598380821_432099b11c activity;
    final AudioItem item;

    Audioplayer_1598380821_432099b11c_DownloadListener(Audioplayer_1598380821_432099b11c activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(Track track)
    {
        Audioplayer_1598380821_432099b11c.handleDownloadedTrack(activity, item, track);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message. Other codes are ignored and leave the previous
        // lastDownloadError unchanged.
        if(code == -3 || code == -1)
            activity.lastDownloadError = message;
    }
}
