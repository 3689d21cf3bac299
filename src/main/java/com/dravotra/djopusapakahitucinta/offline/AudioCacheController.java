/*
 * Declares what a bound client can do with the current audio cache: pick the current cache file,
 * start or cancel downloads, look entries up by address or file name, and record each entry's
 * status, progress and downloaded flag. StatusListener is how status changes are reported back.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may ask of the current cache.
 */
public interface AudioCacheController {

    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        /**
         * AudioCacheMap passes the entry's key, its web address, as the first argument. It calls
         * this only when the status really differs from the old one.
         */
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }

    void selectCache(String filename);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void cancelDownload(String url);

    boolean deleteCache(String cacheName);

    CacheItem getCacheItem(String cacheName);

    boolean isCached(String cacheName);

    boolean containsItem(String cacheName);

    String getCachePath(String cacheName);

    String getCacheName(String filename);

    void mergeCache(String filename);

    void setStatus(String fileUrl, CacheItem.CacheStatus status);

    void setProgress(String fileUrl, int progress);

    void setProgressWithStatus(String fileUrl, int progress, CacheItem.CacheStatus status);

    void setDownloaded(String fileUrl, boolean downloaded);
}
