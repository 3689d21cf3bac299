/*
 * Runnable for a failed track-info lookup. It dismisses dialog 3 and shows a long toast, and it
 * leaves the info fields and trackInfoReady unchanged.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.widget.Toast;

final class Audioplayer_1598380821_432099b11c_TrackInfoError implements Runnable
{

    final Audioplayer_1598380821_432099b11c activity;

    Audioplayer_1598380821_432099b11c_TrackInfoError(Audioplayer_1598380821_432099b11c activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and reports the failure with a toast instead of the info dialog.
        activity.removeDialog(3);
        // The activity serves as the toast's context.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
