/*
 * Runnable for a failed track-info lookup. It dismisses dialog 3 and shows a long toast, and it
 * leaves the info fields untouched.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.widget.Toast;

final class Audioplayer_1598381565_f0088b619a_TrackInfoError implements Runnable {
    final Audioplayer_1598381565_f0088b619a activity;

    Audioplayer_1598381565_f0088b619a_TrackInfoError(Audioplayer_1598381565_f0088b619a activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
