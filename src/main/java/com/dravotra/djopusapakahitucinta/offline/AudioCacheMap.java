/*
 * Keeps the download state of audio files by web address, in insertion order and capped at a
 * maximum size, and converts it to and from a JSON array for the loader, saver and updater. Every
 * mutator goes through add, which creates a missing entry and calls trim. Writing to an unknown
 * address can therefore evict the oldest entry and delete its file. Status changes are captured
 * inside the lock and reported to statusListener after it is released, and only when the status
 * differs.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded map of cache entries by web address (the key). Each entry holds the name of the file
 * the address is downloaded to, in {@link #getDirectory()}, and its download state.
 * <p/>
 * Entries are kept in the order they were added. Adding one past the maximum removes the oldest,
 * deletes its file, and tells the removal listener. The service uses a map on the main thread
 * while the saver and updater read or change it on their worker threads, so every access is
 * synchronized.
 */
public class AudioCacheMap {

    /**
     * Told when an entry was dropped to keep the map within its size.
     */
    public interface CacheRemovalListener {
        /**
         * @param key      the entry's web address
         * @param filename the path of the entry's file
         * @param removed  false if the file exists and could not be deleted
         */
        void onRemoved(String key, String filename, boolean removed);
    }

    /**
     * Stands for "no map"; the service replaces it with a real one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder built in getDirectory is the app-specific one only while this equals the
     * application's package name.
     */
    private static final String PACKAGE_NAME = "com.dravotra.djopusapakahitucinta.offline";

    /**
     * Volatile so that a listener set on one thread is seen by the worker threads that change
     * entries. notifyStatus and trim read it once into a local before calling it.
     */
    public volatile AudioCacheController.StatusListener statusListener;
    public volatile CacheRemovalListener removalListener;

    /**
     * With a maximum of 0, as for EMPTY, trim evicts every added entry at once, so such a map
     * always stays empty.
     */
    private final int maxSize;
    /**
     * Insertion-ordered rather than access-ordered, so iteration yields the oldest entry first;
     * trim and toJson depend on that order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, CacheRemovalListener removalListener) {
        this.maxSize = maxSize;
        this.removalListener = removalListener;
    }

    /**
     * Takes the other map's entries. An entry of the other map replaces this map's entry for the
     * same address, because the service merges the map that was in use into the one that was
     * loaded, and the map in use holds the newer state. Taken entries count as the newest.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Entries are copied under the other map's lock first and inserted under this map's lock
        // afterwards. The two locks are never held together, so two maps merging into each other
        // cannot deadlock.
        final LinkedHashMap<String, CacheItem> taken = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                taken.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
                // Removing before putting moves an existing key to the end, which a plain put on a
                // LinkedHashMap would not do. For example, if this map holds A, B, C and the other
                // holds A, the result is B, C, A, and A is now evicted last.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            // Trimmed once, after all entries are in. If the combined size is past the maximum,
            // this map's oldest untouched entries go first, followed by taken ones if still
            // needed.
            trim();
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * @return the directory and file name of the entry, or "" if it has no file name yet
     */
    public synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        if (item == null || item.filename == null || item.filename.length() == 0) {
            return "";
        }
        // The path is resolved against getDirectory on every call rather than stored, so only the
        // bare file name lives in the entry.
        return new File(getDirectory(), item.filename).getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        final CacheItem.CacheStatus old;
        synchronized (this) {
            // An unknown key creates an entry here, which may evict the oldest one. The old status
            // is captured under the lock so the listener can be called outside it.
            final CacheItem item = add(key);
            old = item.status;
            item.status = status;
        }
        notifyStatus(key, old, status);
    }

    /**
     * @return the entry's status, or READY if there is no entry
     */
    public synchronized CacheItem.CacheStatus getStatus(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheStatus.READY;
    }

    /**
     * Where downloads go: a folder of the app-specific external directory, which the app may use
     * without any permission. The map has no Context, so the path is built from the package name.
     */
    public String getDirectory() {
        // getExternalStorageDirectory is the shared storage root, so this yields
        // root/Android/data/package/files/audio_cache. The directory is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + PACKAGE_NAME + "/files/audio_cache").getAbsolutePath();
    }

    /**
     * Makes a file name that no entry uses and no file in the directory has, from the address's
     * hash and the time, keeping the address's extension. For example
     * "http://host/a/song.mp3?x=1" gives a name like "5f3a9c01-kx2b1c.mp3" (then "5f3a9c01-kx2b1c-1.mp3", ...).
     */
    public synchronized String createFilename(String key) {
        // The hash alone could collide between two addresses, and the time alone between two calls
        // in the same millisecond; the loop below settles any remaining clash.
        final String base = Integer.toHexString(key.hashCode()) + "-"
                + Long.toString(System.currentTimeMillis(), 36);
        final String extension = getExtension(key);
        final File directory = new File(getDirectory());
        String filename = base + extension;
        // The check covers names reserved by entries whose file does not exist yet as well as
        // stray files on disk. The counter only grows until both are free.
        for (int i = 1; isUsed(filename) || new File(directory, filename).exists(); i++) {
            filename = base + "-" + i + extension;
        }
        return filename;
    }

    public synchronized void setFilename(String key, String filename) {
        // Setting a file name on an unknown key creates the entry as the newest, which may evict
        // the oldest.
        add(key).filename = filename;
    }

    /**
     * Marks the entry as downloaded, with the status DOWNLOADED, or as no longer downloaded,
     * which turns a DOWNLOADED status into READY.
     */
    public void setDownloaded(String key, boolean downloaded) {
        final CacheItem.CacheStatus old;
        final CacheItem.CacheStatus status;
        synchronized (this) {
            final CacheItem item = add(key);
            old = item.status;
            item.downloaded = downloaded;
            // Passing true always forces DOWNLOADED. Passing false demotes only DOWNLOADED to
            // READY and leaves every other status, such as one set during a download, unchanged.
            if (downloaded) {
                item.status = CacheItem.CacheStatus.DOWNLOADED;
            } else if (old == CacheItem.CacheStatus.DOWNLOADED) {
                item.status = CacheItem.CacheStatus.READY;
            }
            status = item.status;
        }
        notifyStatus(key, old, status);
    }

    /**
     * @return a copy of the entry, or an empty item if there is none
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // Callers get a copy taken under the lock, so its fields are consistent and changing it
        // does not touch the map.
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    /**
     * @return true if the entry is downloaded and its file exists
     */
    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        // The flag alone is not enough: the file must still exist, so a file deleted outside the
        // map makes the entry uncached.
        return item != null && item.downloaded && new File(getPath(key)).exists();
    }

    /**
     * @param filename a file name, or the path of a file in the directory
     * @return the address whose entry has this file, or "" if none has
     */
    public synchronized String getName(String filename) {
        // Matches either the bare stored name or the full path as getPath builds it, so a caller
        // may pass whichever it has. When several entries match, the oldest wins.
        if (filename != null && filename.length() > 0) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (filename.equals(entry.getValue().filename)
                        || filename.equals(getPath(entry.getKey()))) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    public synchronized void setProgress(String key, int progress) {
        // Progress alone is set with no listener call, since the status does not change; the
        // three-argument overload reports a status change as well.
        add(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        final CacheItem.CacheStatus old;
        synchronized (this) {
            final CacheItem item = add(key);
            old = item.status;
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, old, status);
    }

    /**
     * The entries, oldest first, for the saver.
     */
    public synchronized JSONArray toJson() throws JSONException {
        // Status is written by enum name and read back with valueOf, so renaming a CacheStatus
        // constant makes files written before the rename fail to load.
        final JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("filename", item.filename)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("downloaded", item.downloaded));
        }
        return array;
    }

    /**
     * Makes a map, without listeners, from the entries written by {@link #toJson()}.
     */
    public static AudioCacheMap fromJson(JSONArray array, int maxSize) throws JSONException {
        // Entries go through add in file order, so the oldest-first order survives the round trip.
        // A file with more entries than maxSize loses its oldest ones at load, and their files are
        // deleted with no listener to hear it. A key repeated in the file keeps its first position
        // and takes the later values.
        final AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = map.add(object.getString("key"));
            item.filename = object.optString("filename", "");
            // An unknown status name makes valueOf throw IllegalArgumentException, which read
            // turns into an IOException.
            item.status = CacheItem.CacheStatus.valueOf(object.optString("status", "READY"));
            item.progress = object.optInt("progress");
            item.downloaded = object.optBoolean("downloaded");
        }
        return map;
    }

    /**
     * The entry for the key, added as the newest if there is none.
     */
    private CacheItem add(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Removes the oldest entries past the maximum and deletes their files.
     */
    private void trim() {
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The size is checked first, so the loop stops as soon as the map fits. The iterator
        // always stands on the oldest remaining entry.
        while (items.size() > maxSize && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> oldest = iterator.next();
            // The path is read before the entry is removed, because getPath looks the entry up by
            // its key.
            final String path = getPath(oldest.getKey());
            iterator.remove();
            boolean removed = true;
            if (path.length() > 0) {
                final File file = new File(path);
                // An entry whose file is already gone counts as removed; false is reported only
                // when an existing file could not be deleted.
                removed = !file.exists() || file.delete();
            }
            // Since trim runs inside synchronized callers, the listener is called while this map's
            // lock is held.
            final CacheRemovalListener listener = removalListener;
            if (listener != null) {
                listener.onRemoved(oldest.getKey(), path, removed);
            }
        }
    }

    /**
     * A linear scan of all entries, called from createFilename under its lock.
     */
    private boolean isUsed(String filename) {
        for (CacheItem item : items.values()) {
            if (filename.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    private void notifyStatus(String key, CacheItem.CacheStatus old, CacheItem.CacheStatus status) {
        final AudioCacheController.StatusListener listener = statusListener;
        // No call is made when the status is unchanged; for example, setting DOWNLOADED twice
        // reports only once.
        if (listener != null && old != status) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * ".mp3" for "http://host/a/song.mp3?x=1", "" when the last path segment has no extension.
     */
    private static String getExtension(String key) {
        final String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null) {
            final int dot = segment.lastIndexOf('.');
            // The bounds reject a name that only starts with a dot and one that ends with a dot,
            // so "song." and ".hidden" both give "".
            if (dot > 0 && dot < segment.length() - 1) {
                final String extension = segment.substring(dot);
                // Only one to eight letters or digits pass, so ".mp3" is kept while ".tar-gz"
                // gives "".
                if (extension.matches("\\.[A-Za-z0-9]{1,8}")) {
                    return extension;
                }
            }
        }
        return "";
    }

    /**
     * A field-by-field copy, so entries handed out or merged never share a CacheItem object with
     * another map.
     */
    private static CacheItem copy(CacheItem item) {
        final CacheItem copy = CacheItem.empty();
        copy.filename = item.filename;
        copy.status = item.status;
        copy.progress = item.progress;
        copy.downloaded = item.downloaded;
        return copy;
    }
}
