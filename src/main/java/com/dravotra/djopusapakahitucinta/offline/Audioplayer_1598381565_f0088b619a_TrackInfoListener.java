/*
 * Handles the result of a track-info lookup for one AudioItem. Title and description come from the
 * item. Artist, album and year come from the TrackInfo, or are blank when it is null, and the
 * comment is always blank. The activity is then updated and marked ready, and dialog 2 is prepared
 * and shown.
 */
package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381565_f0088b619a_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1598381565_f0088b619a activity;
    final AudioItem item;

    Audioplayer_1598381565_f0088b619a_TrackInfoListener(Audioplayer_1598381565_f0088b619a activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audioplayer_1598381565_f0088b619a.finishTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            // Copied as given, so a null year in a non-null TrackInfo reaches the activity as
            // null.
            activity.infoYear = info.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        // The description is taken from the item even when the TrackInfo is present.
        activity.infoDescription = item.description;
        Audioplayer_1598381565_f0088b619a.updateTrackInfo(activity);
        activity.trackInfoReady = true;
        // Prepared only after the fields are updated and the ready flag is set.
        Audioplayer_1598381565_f0088b619a.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
