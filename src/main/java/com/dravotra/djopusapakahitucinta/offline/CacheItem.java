/*
 * Holds one cache entry's changeable state as public fields. A new item is READY, with an empty
 * filename, progress 0 and downloaded false, and empty() builds a new one on every call.
 */
package com.dravotra.djopusapakahitucinta.offline;

/**
 * One entry of an AudioCacheMap: the file a web address is downloaded to, and its download state.
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String filename = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
