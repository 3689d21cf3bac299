/*
 * Checks AudioCacheMap on its own, with no service running: each map gets a bound and an optional
 * CacheRemovalListener, and its entries are keyed by URL and appear on the first setter call for a
 * key. The removal listener appends "key filename removed" to told, so a test can compare the
 * exact run of evictions. The helper downloaded gives an entry a generated filename, marks it
 * downloaded and creates the empty file at its path, because isCached and eviction look at the
 * disk as well as at the entry.
 */
package com.dravotra.djopusapakahitucinta.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of AudioCacheMap that the service rests on: its bound, merge, file names and status
 * changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> told = new ArrayList<>();
    private final AudioCacheMap.CacheRemovalListener removals =
            (key, filename, removed) -> told.add(key + " " + filename + " " + removed);

    /** An entry whose file has been downloaded. */
    private static File downloaded(AudioCacheMap map, String key) throws IOException {
        // The filename has to be set first, because getPath builds the path from the map's
        // directory and this filename.
        map.setFilename(key, map.createFilename(key));
        map.setDownloaded(key, true);
        File file = new File(map.getPath(key));
        // The cache directory may not exist yet in a fresh run; createNewFile is asserted so that
        // a leftover file fails here.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void addingPastTheBoundRemovesTheOldestAndItsFile() throws IOException {
        // With a bound of 2, a and then b are added, a is touched again with READY, and adding c
        // still evicts a: the oldest insertion goes, and a later setStatus does not make an entry
        // younger.
        AudioCacheMap map = new AudioCacheMap(2, removals);
        File a = downloaded(map, "http://h/a.mp3");
        String aPath = map.getPath("http://h/a.mp3");
        map.setStatus("http://h/b.mp3", CacheItem.CacheStatus.QUEUED);
        map.setStatus("http://h/a.mp3", CacheItem.CacheStatus.READY);
        map.setStatus("http://h/c.mp3", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.contains("http://h/a.mp3"));
        assertTrue(map.contains("http://h/b.mp3") && map.contains("http://h/c.mp3"));
        assertFalse(a.exists());
        // The evicted entry's file is deleted, and the listener gets exactly one call for it, with
        // its full path and true.
        assertEquals(Arrays.asList("http://h/a.mp3 " + aPath + " true"), told);
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesWithinTheBound() throws IOException {
        // loaded holds a (READY, no file) and b (filename old.mp3); current holds b downloaded and
        // c queued, so merging must fit b and c into a bound of 2 and push a out.
        AudioCacheMap loaded = new AudioCacheMap(2, removals);
        loaded.setStatus("http://h/a.mp3", CacheItem.CacheStatus.READY);
        loaded.setFilename("http://h/b.mp3", "old.mp3");
        AudioCacheMap current = new AudioCacheMap(2, null);
        File b = downloaded(current, "http://h/b.mp3");
        current.setStatus("http://h/c.mp3", CacheItem.CacheStatus.QUEUED);
        loaded.merge(current);
        assertFalse(loaded.contains("http://h/a.mp3"));
        assertEquals(Arrays.asList("http://h/a.mp3  true"), told);
        assertTrue(loaded.isCached("http://h/b.mp3"));
        // For a key in both maps, current's entry replaces loaded's, so b now carries the
        // downloaded name, not old.mp3.
        assertEquals(b.getName(), loaded.getItem("http://h/b.mp3").filename);
        assertEquals(CacheItem.CacheStatus.QUEUED, loaded.getStatus("http://h/c.mp3"));
        // Merging copies entries without taking them out of the source map.
        assertTrue(current.contains("http://h/c.mp3"));
    }

    @Test
    public void filenamesAreUniqueKeepTheExtensionAndLeadBackToTheAddress() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The query and fragment must not reach the name: the extension comes from the path, .mp3
        // here.
        String url = "http://h/music/song.mp3?session=1#t";
        String first = map.createFilename(url);
        map.setFilename(url, first);
        // Once first is recorded for the URL, asking again gives a different name, so new names
        // avoid those already in the map.
        String second = map.createFilename(url);
        assertTrue(first.endsWith(".mp3") && second.endsWith(".mp3"));
        assertNotEquals(first, second);
        assertFalse(map.createFilename("http://h/stream").contains("."));
        assertEquals(new File(map.getDirectory(), first).getPath(), map.getPath(url));
        // getName maps a bare filename or a full path back to its key, while second, never
        // recorded, maps to no key.
        assertEquals(url, map.getName(first));
        assertEquals(url, map.getName(map.getPath(url)));
        assertEquals("", map.getName(second));

        map.setDownloaded(url, true);
        // isCached needs both the downloaded flag and the file on disk; the flag alone gives
        // false.
        assertFalse(map.isCached(url));
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getPath(url)).createNewFile());
        assertTrue(map.isCached(url));
    }

    @Test
    public void onlyActualStatusChangesReachTheListener() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        List<String> changes = new ArrayList<>();
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        // A repeated status, and a progress update that keeps the status, are not reported;
        // setDownloaded(true) reports DOWNLOADED and setDownloaded(false) READY, while progress
        // keeps its latest value, 20.
        map.setStatus("k", CacheItem.CacheStatus.QUEUED);
        map.setStatus("k", CacheItem.CacheStatus.QUEUED);
        map.setProgress("k", 10, CacheItem.CacheStatus.DOWNLOADING);
        map.setProgress("k", 20, CacheItem.CacheStatus.DOWNLOADING);
        map.setDownloaded("k", true);
        map.setDownloaded("k", false);
        assertEquals(Arrays.asList("k QUEUED", "k DOWNLOADING", "k DOWNLOADED", "k READY"), changes);
        assertEquals(20, map.getItem("k").progress);
    }
}
