/*
 * Handles a failed track-info request by closing dialog 3 and showing a toast. Unlike the other
 * two outcomes, it leaves trackInfoReady and the info fields as they were and opens no dialog.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.widget.Toast;

final class Audioplayer_1598381833_3a6932a23e_TrackInfoError implements Runnable
{
    final Audioplayer_1598381833_3a6932a23e activity;
    
    Audioplayer_1598381833_3a6932a23e_TrackInfoError(final Audioplayer_1598381833_3a6932a23e activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
