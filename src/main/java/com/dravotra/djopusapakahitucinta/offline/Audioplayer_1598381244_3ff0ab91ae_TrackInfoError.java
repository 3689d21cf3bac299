/*
 * Runnable for a failed track-info lookup. It removes dialog 3 and shows a long toast, and it
 * touches no info field or ready flag.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.widget.Toast;

final class Audioplayer_1598381244_3ff0ab91ae_TrackInfoError implements Runnable {
  final Audioplayer_1598381244_3ff0ab91ae activity;

  Audioplayer_1598381244_3ff0ab91ae_TrackInfoError(
      Audioplayer_1598381244_3ff0ab91ae activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
