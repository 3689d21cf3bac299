package com.dravotra.djopusapakahitucinta.offline;

import android.widget.Toast;

final class Audioplayer_1598381833_3a6932a23e_TrackInfoError implements Runnable
{
    final Audioplayer_1598381833_3a6932a23e this$0;
    
    Audioplayer_1598381833_3a6932a23e_TrackInfoError(final Audioplayer_1598381833_3a6932a23e outer) {
        this.this$0 = outer;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
