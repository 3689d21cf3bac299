/*
 * Loads a saved cache map from a private app file on a worker thread and registers it with
 * AudioCacheService under the file's name. It then reports the outcome as a local broadcast whose
 * action ends in the result word. The merge-and-delete flag of the request is passed back
 * unchanged, so the receiver decides what to do with the loaded map. AudioCacheUpdater also calls
 * read directly to open a file that is not registered.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files directory, registers the map under that name
 * ({@link AudioCacheService#registerCache}) and answers with LOADED, FILE_NOT_FOUND, CANCELLED (no
 * file name) or ERROR, each echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.dravotra.djopusapakahitucinta.offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dravotra.djopusapakahitucinta.offline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // A missing or empty name is answered as CANCELLED without touching the file system, and
        // the broadcast then echoes that name as it came.
        if (filename == null || filename.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheService.registerCache(filename, read(this, filename));
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass. A missing file is an expected outcome, so it is not logged.
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.dravotra.djopusapakahitucinta.offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a map, without listeners, from the named file of the app's files directory.
     *
     * @throws FileNotFoundException if there is no such file
     * @throws IOException           if it cannot be read or is not a cache file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The whole file is buffered first, because JSONArray parses only complete text.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final FileInputStream in = context.openFileInput(filename);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            return AudioCacheMap.fromJson(new JSONArray(bytes.toString("UTF-8")),
                    AudioCacheService.defaultCacheSize());
        } catch (JSONException | IllegalArgumentException e) {
            // Parse errors become IOException, and so do bad values such as an unknown status name
            // rejected by valueOf. Callers then have a single failure type to handle.
            throw new IOException(e);
        }
    }
}
