/*
 * Runnable that fills the activity's info fields from the AudioItem alone and opens the track-info
 * dialog. It removes dialog 3 and ends the pending request. It then prepares the dialog, writes
 * title, path and blank metadata, and refreshes the activity before showing dialog 2.
 */
package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598380821_432099b11c_NoTrackInfo implements Runnable
{

    final Audioplayer_1598380821_432099b11c activity;
    final AudioItem item;

    Audioplayer_1598380821_432099b11c_NoTrackInfo(Audioplayer_1598380821_432099b11c activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback when track info is unavailable. It shows dialog 2 with the item's title and
        // path and blank metadata.
        activity.removeDialog(3);
        // The pending request is ended before any field is written, as in the info listener.
        Audioplayer_1598380821_432099b11c.finishTrackInfoRequest(activity);
        // In this path the dialog is prepared before the info fields are filled.
        Audioplayer_1598380821_432099b11c.prepareTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        // Blank strings overwrite whatever the previous item left in these fields.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        // Runs only after all six info fields hold this item's values.
        Audioplayer_1598380821_432099b11c.updateTrackInfo(activity);
        // The flag is set even though no metadata was found, so the dialog still shows.
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
