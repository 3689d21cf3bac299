/*
 * Robolectric tests of Playlist.PlaylistFileStore and Playlist.PlaylistExpander, plus the max-age
 * check in the first screen's manager. They cover the store's save/load round trip and timestamp,
 * its handling of a truncated file, and its cancelled state, as well as an expander cancelled
 * partway. describe flattens a playlist into one string, so one assertion compares every field and
 * track.
 */
package com.dravotra.djopusapakahitucinta.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the playlist file store and the expander. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every field is set, and there is one asset track and one web track, so the round trip covers
     * all of them.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("pl-2", "Morning");
        playlist.description = "Two tones";
        playlist.author = "Dj";
        playlist.image = "playlist_image.png";
        playlist.info = "info";
        playlist.category = "tones";
        playlist.updated = "2020-08-25";
        playlist.descriptionFile = "about.txt";
        playlist.hash = "f00d";
        playlist.trackCount = 2;
        playlist.tracks.add(new AudioItem("A", "tone_a.wav", "A tone", AudioItem.TYPE_ASSET));
        playlist.tracks.add(new AudioItem("Web", "http://127.0.0.1/c.wav", "C tone", AudioItem.TYPE_WEB));
        return playlist;
    }

    private static String describe(Playlist p) {
        StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.description, p.author,
                p.image, p.info, p.category, p.updated, p.descriptionFile, p.hash) + "|" + p.trackCount);
        for (AudioItem item : p.tracks) {
            text.append(String.join("|", ";", item.title, item.path, item.description, item.type));
        }
        return text.toString();
    }

    /** Runs a LOAD through the first screen's manager and returns the broadcasts with their status. */
    private List<String> load(String filename, long maxAge) {
        Audioplayer_1598380627_68dd025ff3_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1598380627_68dd025ff3_PlaylistManager.class).create().get();
        List<String> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Everything up to the last dot is removed, leaving the bare action name. A
                // missing status is appended as "null".
                sent.add(intent.getAction().replaceAll(".*\\.", "") + " "
                        + intent.getStringExtra(Audioplayer_1598380627_68dd025ff3_PlaylistManager.EXTRA_STATUS));
            }
        };
        // Only the load outcomes are listened for.
        IntentFilter filter = new IntentFilter(Audioplayer_1598380627_68dd025ff3_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1598380627_68dd025ff3_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        manager.onHandleIntent(Audioplayer_1598380627_68dd025ff3_PlaylistManager.createLoadIntent(context, filename)
                .putExtra(Audioplayer_1598380627_68dd025ff3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
        // Broadcasts are delivered before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return sent;
    }

    @Test
    public void fileKeepsItsWritingTimeFieldsAndTracks() throws IOException {
        long before = System.currentTimeMillis();
        Playlist.PlaylistFileStore saver = new Playlist.PlaylistFileStore(playlist());
        saver.save(context, "playlist.json");
        Playlist.PlaylistFileStore loader = new Playlist.PlaylistFileStore();
        loader.load(context, "playlist.json");
        // The save stamps the time it wrote the file, between before and now. The loader reads
        // back that stored value, not its own load time.
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(describe(playlist()), describe(loader.readPlaylist(context)));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistFileStore(playlist()).save(context, "old.json");
        // After a 50 ms wait, the file's age of at least 50 ms exceeds the 20 ms maximum, so the
        // load reports STALE.
        Thread.sleep(50);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), load("old.json", 20));
    }

    @Test
    public void anUnreadableFileFailsAndIsNotLoaded() throws IOException {
        try (OutputStream out = context.openFileOutput("cut.json", Context.MODE_PRIVATE)) {
            // The JSON is cut off inside a track object, so it cannot parse.
            out.write("{\"timestamp\": 1, \"id\": \"pl-2\", \"tracks\": [{\"title\"".getBytes("UTF-8"));
        }
        Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        store.load(context, "cut.json");
        // load does not throw. It records the failure, and only readPlaylist then throws
        // IOException.
        assertTrue(store.hasFailed());
        assertThrows(IOException.class, () -> store.readPlaylist(context));
        // This only checks that exactly one NOT_LOADED broadcast is sent; its status is left open.
        List<String> sent = load("cut.json", 0);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("PLAYLIST_NOT_LOADED "));
    }

    @Test
    public void aCancelledStoreDoesNoMoreWork() throws IOException {
        new Playlist.PlaylistFileStore(playlist()).save(context, "kept.json");
        Playlist.PlaylistFileStore loader = new Playlist.PlaylistFileStore();
        // The state is set before load, so the load does no work, the store stays cancelled, and
        // readPlaylist throws.
        loader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
        loader.load(context, "kept.json");
        assertTrue(loader.isCancelled());
        assertThrows(IOException.class, () -> loader.readPlaylist(context));

        Playlist.PlaylistFileStore saver = new Playlist.PlaylistFileStore(playlist());
        saver.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
        // A cancelled save writes nothing, so only kept.json is present afterwards.
        saver.save(context, "dropped.json");
        assertEquals(Arrays.asList("kept.json"), Arrays.asList(context.fileList()));
    }

    @Test
    public void anExpanderCancelledMidwayStops() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-3", "Night") {
            @Override
            public boolean isCancelled() {
                // A cancel from another thread, arriving once two rows are in
                if (tracks.size() == 2) cancel();
                // Four rows end up as two tracks, which shows that expand checks isCancelled
                // before adding each row.
                return super.isCancelled();
            }
        };
        String[] four = {"1", "2", "3", "4"};
        Playlist expanded = expander.expand(four, four, four, four).getPlaylist();
        assertEquals(2, expanded.tracks.size());
        assertTrue(expander.isCancelled());
        // Once stopped by the cancel, the expander no longer reports running.
        assertFalse(expander.isRunning());
    }
}
