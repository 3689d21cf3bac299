/*
 * Download callback that holds one activity and one AudioItem. On success it calls the activity's
 * static handleDownloadedTrack with both and the track. On failure it may record the message in
 * lastDownloadError.
 */
package com.dravotra.djopusapakahitucinta.offline;

/**
 * Forwards a ready track together with its item to the outer activity.
 */
final class Audioplayer_1598381244_3ff0ab91ae_DownloadListener implements TrackDownloader.DownloadListener {
  final Audioplayer_1598381244_3ff0ab91ae activity;
  final AudioItem item;

  Audioplayer_1598381244_3ff0ab91ae_DownloadListener(
      Audioplayer_1598381244_3ff0ab91ae activity,
      final AudioItem item) {
    // The assignment order has no effect, because both fields are final and set only here.
    this.item = item;
    this.activity = activity;
  }

  @Override
  public final void onDownloaded(final Track t) {
    Audioplayer_1598381244_3ff0ab91ae.handleDownloadedTrack(this.activity, this.item, t);
  }

  @Override
  public final void onError(final String message, final int code) {
    // Only codes -3 and -1 store the message. Other errors are dropped.
    if (code == -3 || code == -1)
      this.activity.lastDownloadError = message;
  }
}
