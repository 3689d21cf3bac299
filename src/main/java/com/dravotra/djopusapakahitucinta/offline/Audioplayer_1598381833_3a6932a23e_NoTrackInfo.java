/*
 * Ends a pending track-info request for one item that has no metadata. It writes the item's title
 * and path, and empty strings for the other fields, into the activity's info fields, then opens
 * dialog 2. All six fields are overwritten on each run, so nothing from an earlier item carries
 * over.
 */
package com.dravotra.djopusapakahitucinta.offline;

final class Audioplayer_1598381833_3a6932a23e_NoTrackInfo implements Runnable
{
    final Audioplayer_1598381833_3a6932a23e activity;
    final AudioItem item;
    
    Audioplayer_1598381833_3a6932a23e_NoTrackInfo(final Audioplayer_1598381833_3a6932a23e activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows the same dialog as a successful lookup, but only the title and path come from the
        // item.
        this.activity.removeDialog(3);
        // Here prepareTrackInfoDialog runs before the fields are set, which is the reverse of the
        // listener's order.
        Audioplayer_1598381833_3a6932a23e.finishTrackInfoRequest(this.activity);
        Audioplayer_1598381833_3a6932a23e.prepareTrackInfoDialog(this.activity);
        this.activity.infoTitle = item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = item.path;
        Audioplayer_1598381833_3a6932a23e.updateTrackInfo(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
