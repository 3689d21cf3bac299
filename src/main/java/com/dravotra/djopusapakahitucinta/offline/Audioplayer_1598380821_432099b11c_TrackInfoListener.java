/*
 * Completes a track-info lookup for one AudioItem. It removes dialog 3 and ends the request. It
 * copies title and path from the item, and artist, album and genre from the TrackInfo when one is
 * given. It then refreshes the activity, sets trackInfoReady, and prepares and shows dialog 2.
 */
package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598380821_432099b11c_TrackInfoListener implements TrackInfoListener
{

    final Audioplayer_1598380821_432099b11c activity;
    final AudioItem item;

    Audioplayer_1598380821_432099b11c_TrackInfoListener(Audioplayer_1598380821_432099b11c activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is up at a time.
        activity.removeDialog(3);
        Audioplayer_1598380821_432099b11c.finishTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        // Without track info the fields become empty strings rather than null, so the dialog code
        // never sees null metadata.
        if(trackinfo != null)
        {
            // The values are copied as given, so a null artist, album or genre inside a non-null
            // TrackInfo still reaches the activity as null.
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment field is always blank here, whatever the track info holds.
        activity.infoComment = "";
        // Title and path always come from the item, never from the TrackInfo.
        activity.infoPath = item.path;
        Audioplayer_1598380821_432099b11c.updateTrackInfo(activity);
        // The ready flag is set before the dialog is prepared and shown.
        activity.trackInfoReady = true;
        // The dialog is prepared after updateTrackInfo, so the fields are already filled when it
        // runs.
        Audioplayer_1598380821_432099b11c.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
