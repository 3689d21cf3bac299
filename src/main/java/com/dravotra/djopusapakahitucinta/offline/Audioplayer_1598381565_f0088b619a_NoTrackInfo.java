/*
 * Fallback runnable used when no track info exists. It dismisses dialog 3, finishes the request
 * and prepares the dialog. It then fills title and description from the item and blanks artist,
 * album, year and comment. Finally it updates the activity, sets trackInfoReady and shows dialog
 * 2.
 */
package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381565_f0088b619a_NoTrackInfo implements Runnable {
    final Audioplayer_1598381565_f0088b619a activity;
    final AudioItem item;

    Audioplayer_1598381565_f0088b619a_NoTrackInfo(Audioplayer_1598381565_f0088b619a activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1598381565_f0088b619a.finishTrackInfoRequest(activity);
        Audioplayer_1598381565_f0088b619a.prepareTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        // This screen uses a year field where the other screens use genre.
        activity.infoYear = "";
        activity.infoComment = "";
        // The description comes from the item, so the dialog still carries the item's own text
        // when there is no track info.
        activity.infoDescription = item.description;
        Audioplayer_1598381565_f0088b619a.updateTrackInfo(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
