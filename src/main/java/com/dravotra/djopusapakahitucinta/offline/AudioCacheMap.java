package com.dravotra.djopusapakahitucinta.offline;

// SKELETON: to be written (issue 4).
public class AudioCacheMap {

    public interface CacheRemovalListener {
        void onRemoved(String key, String filename, boolean removed);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheController.StatusListener statusListener;
    public volatile CacheRemovalListener removalListener;

    public AudioCacheMap(int maxSize, CacheRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    public void merge(AudioCacheMap other) { throw new UnsupportedOperationException(); }
    public boolean contains(String key) { throw new UnsupportedOperationException(); }
    public String getPath(String key) { throw new UnsupportedOperationException(); }
    public void setStatus(String key, CacheItem.CacheStatus status) { throw new UnsupportedOperationException(); }
    public CacheItem.CacheStatus getStatus(String key) { throw new UnsupportedOperationException(); }
    public String getDirectory() { throw new UnsupportedOperationException(); }
    public String createFilename(String key) { throw new UnsupportedOperationException(); }
    public void setFilename(String key, String filename) { throw new UnsupportedOperationException(); }
    public void setDownloaded(String key, boolean downloaded) { throw new UnsupportedOperationException(); }
    public CacheItem getItem(String key) { throw new UnsupportedOperationException(); }
    public boolean isCached(String key) { throw new UnsupportedOperationException(); }
    public String getName(String filename) { throw new UnsupportedOperationException(); }
    public void setProgress(String key, int progress) { throw new UnsupportedOperationException(); }
    public void setProgress(String key, int progress, CacheItem.CacheStatus status) { throw new UnsupportedOperationException(); }
}
