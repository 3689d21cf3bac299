/*
 * Receives the result of a metadata lookup for the item fixed at construction, copies it into the
 * activity's info fields and then opens dialog 2. Title and path always come from the item and
 * never from the result, and the result's year is not copied.
 */
package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381833_3a6932a23e_TrackInfoListener implements TrackInfoListener
{
    final Audioplayer_1598381833_3a6932a23e activity;
    final AudioItem item;
    
    Audioplayer_1598381833_3a6932a23e_TrackInfoListener(final Audioplayer_1598381833_3a6932a23e activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed first. Dialog 2 opens only after every info field is set, so it shows
        // this item.
        this.activity.removeDialog(3);
        Audioplayer_1598381833_3a6932a23e.finishTrackInfoRequest(this.activity);
        this.activity.infoTitle = item.title;
        // Without track info, artist, album and genre are cleared so values from an earlier item
        // don't show. The comment is always cleared.
        if (trackInfo != null) {
            // The result's fields are copied as given, so a null artist, album or genre in it
            // stays null here rather than becoming empty.
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = item.path;
        Audioplayer_1598381833_3a6932a23e.updateTrackInfo(this.activity);
        this.activity.trackInfoReady = true;
        // Runs after the fields and trackInfoReady are set, whereas NoTrackInfo calls it before
        // setting them.
        Audioplayer_1598381833_3a6932a23e.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
