package com.dravotra.djopusapakahitucinta.offline;

import android.widget.Toast;

final class Audioplayer_1598381565_f0088b619a_TrackInfoError implements Runnable {
    final Audioplayer_1598381565_f0088b619a this$0;

    Audioplayer_1598381565_f0088b619a_TrackInfoError(Audioplayer_1598381565_f0088b619a player) {
        this$0 = player;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
