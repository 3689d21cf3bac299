/*
 * Downloads one URL per queued intent to a file and reports each stage as a local broadcast:
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the caller's extras.
 * onHandleIntent runs the download on the IntentService worker thread, while onStartCommand runs
 * on the main thread and handles cancel requests at once. The volatile fields fromUri, timestamp,
 * cancelled and progressListener are how the two threads share state. A cancel or onDestroy sets
 * the flag on both the service and the listener, and the listener passes it back to DownloadTask
 * from onProgress.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Set in onCreate, which runs before onStartCommand, so every send method can use it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread for the current request and read on the main thread to decide
	 * whether a cancel matches it.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set on the main thread by a matching cancel or by onDestroy, and read on the worker thread
	 * after download returns.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced for each download so that a cancel can reach the running transfer through the
	 * listener's own flag.
	 */
	volatile ProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		// A cancel intent is queued too, but onStartCommand has already handled it.
		if ("com.dravotra.djopusapakahitucinta.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Stored in fields before downloading starts so that a concurrent cancel can be matched
		// against this request.
		fromUri = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.dravotra.djopusapakahitucinta.offline.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dravotra.djopusapakahitucinta.offline.extra.UNACCEPTABLE_MIME_TYPES");
		// When the extra is absent, an existing file is overwritten.
		final boolean overwrite = intent.getBooleanExtra("com.dravotra.djopusapakahitucinta.offline.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// download returns null after an IOException, when it has already broadcast ERROR, and it
		// throws IllegalArgumentException when no file name can be derived.
		final File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Cancellation is checked first, so CANCELLED is broadcast even if download still returned
		// a file.
		if (cancelled) {
			sendCancelled(fromUri, intent);
		} else if (file != null) {
			sendDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.dravotra.djopusapakahitucinta.offline.FileDownloader.action.CANCEL")) {

				final String intentFromUri = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI");
				final long intentTimestamp = intent.getLongExtra("com.dravotra.djopusapakahitucinta.offline.extra.TIMESTAMP", 0);

				// A cancel request older than the running download is ignored
				boolean timestampOk = true;
				// A zero timestamp on either side means the comparison is skipped. For example, a
				// cancel stamped 100 against a download stamped 200 is ignored.
				if (intentTimestamp != 0 && timestamp != 0 && intentTimestamp < timestamp) {
					timestampOk = false;
				}

				// A cancel without FROM_URI stops whatever is running, while an empty FROM_URI
				// matches nothing.
				if (intentFromUri == null || (intentFromUri.length() > 0 && intentFromUri.equals(fromUri) && timestampOk)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					sendCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}

		// Cancel intents still reach the superclass and are queued, which is why onHandleIntent
		// skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Resolves the target file, holds a Wi-Fi lock for the transfer and announces the start. It
	 * returns the target on success or when the file is kept.
	 */
	private File download(final String fromPath, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent callingIntent) {

		if (fromPath == null || toPath == null) {
			return null;
		}

		File toFile = new File(toPath);
		// A directory target gets a name guessed from the URL. For example, a URL ending in
		// /track.mp3 saved to dir yields dir/track.mp3.
		if (toFile.isDirectory()) {
			final String fileName = URLUtil.guessFileName(fromPath, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}

		// With overwrite off, an existing file counts as success, and only DOWNLOADED is
		// broadcast.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		WifiManager.WifiLock wifiLock = null;

		try {

			final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

			// Because the lock is not reference counted, a single release undoes the acquire. If
			// acquire fails, the error is printed and the download goes ahead without the lock.
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final Intent startIntent = new Intent();
			startIntent.setAction("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.DOWNLOADING");
			startIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (callingIntent != null) {
				startIntent.putExtras(callingIntent.getExtras());
			}
			// Added after the caller's extras so that the resolved target path overrides the
			// requested one.
			startIntent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI", fromPath);
			startIntent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.TO_PATH", toFile.getAbsolutePath());
			broadcastManager.sendBroadcast(startIntent);

			// Created before the transfer so that onStartCommand can flag it. It holds a copy of
			// the calling intent for progress broadcasts.
			progressListener = new ProgressListener(fromPath, new Intent(callingIntent));

			DownloadTask.download(fromPath, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return toFile;

		} catch (IOException e) {
			e.printStackTrace();
			sendError(fromPath, e.getMessage(), callingIntent);
		} finally {
			// Runs on success, on IOException and on any runtime exception from the transfer.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return null;
	}

	private void sendCancelled(final String fromPath, final Intent callingIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (callingIntent != null) {
			intent.putExtras(callingIntent);
		}
		intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI", fromPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendDownloaded(final String fromPath, final String toPath, final Intent callingIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (callingIntent != null) {
			intent.putExtras(callingIntent.getExtras());
		}
		intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI", fromPath);
		intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(final String fromPath, final String errorMessage, final Intent callingIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (callingIntent != null) {
			intent.putExtras(callingIntent);
		}
		intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI", fromPath);
		intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Receives DownloadTask callbacks, sends them on as PROGRESS broadcasts and answers each one
	 * with the cancellation flag.
	 */
	final class ProgressListener implements DownloadTask.DownloadListener {

		volatile boolean cancelled;
		private String fromUri;
		private long totalBytes;
		private Intent intent;

		ProgressListener(final String fromUri, final Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}

		// Bytes between progress reports: 5% of the total, at least 2 MiB
		@Override
		public final int getProgressStep() {
			// A total of 100,000,000 bytes gives a step of 5,000,000. A total of 10,000,000 gives
			// 500,000, so the 2,097,152 floor applies, as it also does for a zero total.
			return Math.max((int) (totalBytes * 0.05d), 1 << 21);
		}

		@Override
		public final boolean onProgress(final long downloadedBytes) {
			// After cancellation no further progress is sent, and the true return value reports
			// the cancel to the caller.
			if (!cancelled) {
				sendProgress(fromUri, downloadedBytes, totalBytes, intent);
			}

			return cancelled;
		}
	}

	private void sendProgress(final String fromPath, final long downloadedBytes, final long bytesTotal, final Intent callingIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (callingIntent != null) {
			intent.putExtras(callingIntent.getExtras());
		}
		// Caller extras are copied first, so these explicit values replace any extras with the
		// same names.
		intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI", fromPath);
		intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.PROGRESS_BYTES", downloadedBytes);
		intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.TOTAL_BYTES", bytesTotal);
		broadcastManager.sendBroadcast(intent);
	}
}
