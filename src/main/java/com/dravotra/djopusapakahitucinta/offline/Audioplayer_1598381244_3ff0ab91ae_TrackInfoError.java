package com.dravotra.djopusapakahitucinta.offline;

import android.widget.Toast;

final class Audioplayer_1598381244_3ff0ab91ae_TrackInfoError implements Runnable {
  final Audioplayer_1598381244_3ff0ab91ae this$0;

  Audioplayer_1598381244_3ff0ab91ae_TrackInfoError(
      Audioplayer_1598381244_3ff0ab91ae audioplayer_1598381244_3ff0ab91ae) {
    this.this$0 = audioplayer_1598381244_3ff0ab91ae;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
