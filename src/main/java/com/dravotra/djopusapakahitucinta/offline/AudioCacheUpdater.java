/*
 * Applies a finished download to a cache file that is not current, working on a worker thread
 * while in the foreground. It prefers the map registered with AudioCacheService and otherwise
 * reads the file with AudioCacheLoader.read. When the file does not exist yet, it starts a fresh
 * map. The result is then written back with AudioCacheSaver.write.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (action SET_DOWNLOADED) in a cache file that was not current when
 * the result came: the entry KEY gets the file of PATH, the downloaded flag and the status
 * DOWNLOADED, in the map registered under AUDIO_CACHE_FILENAME if there is one, else in the file
 * itself, and the map is saved. It answers with SAVED, CANCELLED (another action) or ERROR,
 * carrying all extras of the request. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.dravotra.djopusapakahitucinta.offline.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForegroundNotification(this, R.id.audio_cache_update_notification);
        try {
            final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra(PREFIX + "extra.KEY");
            final String path = intent.getStringExtra(PREFIX + "extra.PATH");
            String result = "SAVED";
            // The action is checked before the extras, so a request with another action ends as
            // CANCELLED even when its extras are missing.
            if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
                result = "CANCELLED";
            } else if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                    || path == null || path.length() == 0) {
                // All three extras must be non-empty; a missing one ends as ERROR without reading
                // or writing any file.
                result = "ERROR";
            } else {
                try {
                    AudioCacheMap cacheMap = AudioCacheService.findCache(filename);
                    if (cacheMap == null) {
                        try {
                            cacheMap = AudioCacheLoader.read(this, filename);
                        } catch (FileNotFoundException e) {
                            // A missing file is not an error here: the entry goes into a new map
                            // of the default size, and the write below creates the file.
                            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                        }
                    }
                    // Only the file name of PATH is stored, because the map resolves names against
                    // its own directory. A file kept in some other folder would therefore be
                    // looked for in the cache directory.
                    cacheMap.setFilename(key, new File(path).getName());
                    // This also sets DOWNLOADED. When the map is the registered one, its status
                    // listener, if any, hears the change.
                    cacheMap.setDownloaded(key, true);
                    AudioCacheSaver.write(this, filename, cacheMap);
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "ERROR";
                }
            }
            final Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied back, so receivers can match the answer by KEY, PATH
            // and cache file name.
            if (intent.getExtras() != null) {
                broadcast.putExtras(intent.getExtras());
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } finally {
            stopForeground(true);
        }
    }
}
