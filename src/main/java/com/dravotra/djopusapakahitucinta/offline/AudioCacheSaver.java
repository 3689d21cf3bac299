/*
 * Saves a registered cache map to its private file on a worker thread while running as a
 * foreground service, then reports SAVED, CANCELLED or ERROR by a local broadcast.
 * AudioCacheUpdater shares write with this class. Both services use showForegroundNotification, so
 * each stays in the foreground only for the length of one request.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.app.Notification;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#findCache}) to that file in
 * the app's files directory, and answers with SAVED, CANCELLED (no such map) or ERROR, each
 * carrying FILENAME. It is started as a foreground service, so it shows a small notification
 * while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.dravotra.djopusapakahitucinta.offline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service enters the foreground first and leaves it in the finally block. The
        // notification is therefore removed even when writing fails or an unchecked exception
        // escapes.
        showForegroundNotification(this, R.id.audio_cache_save_notification);
        try {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When no map is registered under the name, nothing is written and the existing file
            // stays as it was.
            final AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
            String result = "SAVED";
            if (cacheMap == null) {
                result = "CANCELLED";
            } else {
                try {
                    write(this, filename, cacheMap);
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "ERROR";
                }
            }
            final Intent broadcast = new Intent("com.dravotra.djopusapakahitucinta.offline.AudioCacheSaver.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } finally {
            stopForeground(true);
        }
    }

    /**
     * Writes the map to the named file of the app's files directory.
     */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        final String text;
        try {
            // The JSON text is built before the file is opened, so a failure in toJson leaves the
            // old file untouched.
            text = cacheMap.toJson().toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the file's contents rather than appending to them.
        final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Makes the service a foreground service with a small notification on the "audio_cache"
     * channel that AudioCacheService, which starts it, has created.
     */
    static void showForegroundNotification(Service service, int notificationId) {
        // OnlyAlertOnce keeps a re-posted notification from sounding again, and no timestamp is
        // shown.
        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // Each service passes its own id, so the saver and updater notifications do not replace
        // each other.
        service.startForeground(notificationId, notification);
    }
}
