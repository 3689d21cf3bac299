/*
 * Parameterized Robolectric tests that run the same scenarios against five PlaylistManager
 * IntentServices. Each manager is described by a Manager record that adapts its differing static
 * accessors: action and extra prefixes, the playlist getter and setter, resource arrays, and
 * status checks. Each test creates the service and registers a local receiver for its five
 * broadcast actions. It then feeds intents straight into onHandleIntent by reflection, idles the
 * main looper, and collects the broadcasts as "NAME STATUS" strings. The scenarios cover failed
 * loads, expand-save-load round trips, requests missing their input, cancellation, and status read
 * from shared preferences.
 */
package com.dravotra.djopusapakahitucinta.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** What the five PlaylistManagers do, run through their intents as the screens run them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra-key prefix shared by four of the managers; the "1565" manager is given its own prefix
     * explicitly.
     */
    private static final String EXTRAS = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.";
    /**
     * Suffixes after "<action prefix>broadcast." that setUp listens for and that the receiver
     * reduces the actions back to.
     */
    private static final String[] BROADCASTS =
            {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    /** What the test needs of one manager. */
    static final class Manager {
        /**
         * The service class, built anew for each test.
         */
        final Class<? extends IntentService> type;
        /**
         * The action prefix. Its last character is dropped to get the preferences name, as
         * statusChecksReadTheStoredStatus shows.
         */
        final String actions, extras;
        /**
         * Reads the playlist that the manager holds statically.
         */
        final Supplier<Playlist> get;
        final Consumer<Playlist> set;
        /**
         * Four string-array ids in the order files, titles, descriptions, types. This order
         * matches both the keys in expandIntent and the track fields compared in assertTracks.
         */
        final int[] arrays;
        /**
         * Status checks, each given the service as its context.
         */
        final Predicate<ContextWrapper> loading, saving, expanding;

        Manager(Class<? extends IntentService> type, String actions, String extras, Supplier<Playlist> get,
                Consumer<Playlist> set, int[] arrays, Predicate<ContextWrapper> loading,
                Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
            this.type = type;
            this.actions = actions;
            this.extras = extras;
            this.get = get;
            this.set = set;
            this.arrays = arrays;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
        }
    }

    /**
     * The first element of each row is a short label used as the test name; the second is the
     * Manager passed to the constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"0627", new Manager(Audioplayer_1598380627_68dd025ff3_PlaylistManager.class,
                    Audioplayer_1598380627_68dd025ff3_PlaylistManager.getActionPrefix(), EXTRAS,
                    Audioplayer_1598380627_68dd025ff3_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1598380627_68dd025ff3_PlaylistManager::setLoadedPlaylist,
                    new int[] {R.array.Audioplayer_1598380627_68dd025ff3_files, R.array.Audioplayer_1598380627_68dd025ff3_titles,
                            R.array.Audioplayer_1598380627_68dd025ff3_descriptions, R.array.Audioplayer_1598380627_68dd025ff3_types},
                    Audioplayer_1598380627_68dd025ff3_PlaylistManager::isLoading,
                    Audioplayer_1598380627_68dd025ff3_PlaylistManager::isSaving,
                    Audioplayer_1598380627_68dd025ff3_PlaylistManager::isExpanding)},
            {"0821", new Manager(Audioplayer_1598380821_432099b11c_PlaylistManager.class,
                    Audioplayer_1598380821_432099b11c_PlaylistManager.actionPrefix(), EXTRAS,
                    Audioplayer_1598380821_432099b11c_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1598380821_432099b11c_PlaylistManager::setLoadedPlaylist,
                    new int[] {R.array.Audioplayer_1598380821_432099b11c_files, R.array.Audioplayer_1598380821_432099b11c_titles,
                            R.array.Audioplayer_1598380821_432099b11c_descriptions, R.array.Audioplayer_1598380821_432099b11c_types},
                    Audioplayer_1598380821_432099b11c_PlaylistManager::isLoading,
                    Audioplayer_1598380821_432099b11c_PlaylistManager::isSaving,
                    Audioplayer_1598380821_432099b11c_PlaylistManager::isExpanding)},
            {"1244", new Manager(Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.class,
                    Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.getActionPrefix(), EXTRAS,
                    Audioplayer_1598381244_3ff0ab91ae_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1598381244_3ff0ab91ae_PlaylistManager::setCurrentPlaylist,
                    new int[] {R.array.Audioplayer_1598381244_3ff0ab91ae_files, R.array.Audioplayer_1598381244_3ff0ab91ae_titles,
                            R.array.Audioplayer_1598381244_3ff0ab91ae_descriptions, R.array.Audioplayer_1598381244_3ff0ab91ae_types},
                    Audioplayer_1598381244_3ff0ab91ae_PlaylistManager::isLoading,
                    Audioplayer_1598381244_3ff0ab91ae_PlaylistManager::isSaving,
                    Audioplayer_1598381244_3ff0ab91ae_PlaylistManager::isExpanding)},
            {"1565", new Manager(Audioplayer_1598381565_f0088b619a_PlaylistManager.class,
                    Audioplayer_1598381565_f0088b619a_PlaylistManager.getActionPrefix(),
                    "com.exampledev.djopusapakahitucinta.offline.PlaylistManager.extra.",
                    Audioplayer_1598381565_f0088b619a_PlaylistManager::getSharedPlaylist,
                    Audioplayer_1598381565_f0088b619a_PlaylistManager::setSharedPlaylist,
                    new int[] {R.array.Audioplayer_1598381565_f0088b619a_files, R.array.Audioplayer_1598381565_f0088b619a_titles,
                            R.array.Audioplayer_1598381565_f0088b619a_descriptions, R.array.Audioplayer_1598381565_f0088b619a_types},
                    Audioplayer_1598381565_f0088b619a_PlaylistManager::isLoading,
                    Audioplayer_1598381565_f0088b619a_PlaylistManager::isSaving,
                    Audioplayer_1598381565_f0088b619a_PlaylistManager::isExpanding)},
            {"1833", new Manager(Audioplayer_1598381833_3a6932a23e_PlaylistManager.class,
                    Audioplayer_1598381833_3a6932a23e_PlaylistManager.getActionPrefix(), EXTRAS,
                    Audioplayer_1598381833_3a6932a23e_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1598381833_3a6932a23e_PlaylistManager::setCurrentPlaylist,
                    new int[] {R.array.Audioplayer_1598381833_3a6932a23e_files, R.array.Audioplayer_1598381833_3a6932a23e_titles,
                            R.array.Audioplayer_1598381833_3a6932a23e_descriptions, R.array.Audioplayer_1598381833_3a6932a23e_types},
                    Audioplayer_1598381833_3a6932a23e_PlaylistManager::isLoading,
                    Audioplayer_1598381833_3a6932a23e_PlaylistManager::isSaving,
                    Audioplayer_1598381833_3a6932a23e_PlaylistManager::isExpanding)},
        });
    }

    private final Manager m;
    private IntentServiceController<? extends IntentService> controller;
    private IntentService service;
    /**
     * Broadcasts received since the last handle call; handle drains the list.
     */
    private final List<String> sent = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(m.extras + "STATUS");
            // The receiver strips the "<prefix>broadcast." part and appends the STATUS extra when
            // there is one. For example, "<prefix>broadcast.ERROR" with status ERROR_SAVING
            // becomes "ERROR ERROR_SAVING", while a broadcast without status stays a bare name.
            sent.add(intent.getAction().substring((m.actions + "broadcast.").length()) + (status == null ? "" : " " + status));
        }
    };

    /**
     * The name is used only by the runner to label the test.
     */
    public PlaylistManagersTest(String name, Manager manager) {
        m = manager;
    }

    @Before
    public void setUp() {
        // create() runs onCreate only; start commands reach the service only where a test sends
        // them.
        controller = Robolectric.buildIntentService(m.type).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // The DEFAULT category lets broadcasts that carry CATEGORY_DEFAULT still pass the filter's
        // category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : BROADCASTS) filter.addAction(m.actions + "broadcast." + broadcast);
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The receiver is removed from the shared LocalBroadcastManager before the service it was
        // registered through is destroyed.
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
        controller.destroy();
    }

    private Intent intent(String action, String filename) {
        // Builds "<prefix>action.<ACTION>" with the FILENAME extra; a null filename is put in as a
        // null extra.
        return new Intent(m.actions + "action." + action).putExtra(m.extras + "FILENAME", filename);
    }

    private Intent expandIntent() {
        Intent intent = intent("EXPAND", "expanded.json")
                .putExtra(m.extras + "SAVE_AFTER_EXPANDING", true);
        String[] keys = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        // keys[i] pairs with m.arrays[i], so each resource id lands under the key for its kind.
        for (int i = 0; i < keys.length; i++) intent.putExtra(m.extras + keys[i], m.arrays[i]);
        return intent;
    }

    /** Hands the intent to the manager's worker method and returns the broadcasts it sent. */
    private List<String> handle(Intent intent) throws Exception {
        // getDeclaredMethod finds only methods declared on the class itself, so every manager must
        // override onHandleIntent. Calling it directly runs the work synchronously on the test
        // thread instead of the IntentService worker.
        Method onHandleIntent = m.type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Local broadcasts are delivered through a main-thread handler, so the looper must idle
        // before sent holds them.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>(sent);
        // The list is copied and then cleared, so each call returns only the broadcasts its own
        // intent caused.
        sent.clear();
        return result;
    }

    private static Playlist playlist() {
        // A playlist with an id, a title and a description, but no tracks.
        Playlist playlist = new Playlist("pl-1", "Evening");
        playlist.description = "Three tones";
        return playlist;
    }

    @Test
    public void loadOfAMissingOrCorruptFileIsNotLoaded() throws Exception {
        // A missing file reports NOT_FOUND, while a file that exists but does not parse reports
        // ERROR_LOADING. Neither failure leaves the stored status at loading.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(intent("LOAD", "missing.json")));
        // The file is written under the files directory, where the load finds it, so the failure
        // is a parse error rather than a missing file.
        Files.write(new File(service.getFilesDir(), "corrupt.json").toPath(), "no playlist".getBytes());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(intent("LOAD", "corrupt.json")));
        assertFalse(m.loading.test(service));
    }

    @Test
    public void expandFillsOneTrackPerRowSavesAndLoadsBack() throws Exception {
        Playlist original = playlist();
        // The statically held playlist is what EXPAND fills.
        m.set.accept(original);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
        Playlist expanded = m.get.get();
        // Expanding publishes a new Playlist; the original keeps zero tracks, as checked below.
        assertNotSame(original, expanded);
        // AudioService, asked for the playlist by its id, has the expanded copy (past its last
        // track, so nothing plays).
        Intent play = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, "pl-1")
                .putExtra(AudioService.EXTRA_TRACK, 3);
        // create() and startCommand(0, 1) run onCreate and onStartCommand with flags 0 and start
        // id 1; the playlist field is then read directly.
        assertSame(expanded, Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get().playlist);
        assertEquals(0, original.tracks.size());
        assertEquals("Three tones", expanded.description);
        String[][] rows = new String[4][];
        for (int i = 0; i < 4; i++) rows[i] = service.getResources().getStringArray(m.arrays[i]);
        // Each resource array has three rows, so the expanded playlist has three tracks, and track
        // 3 above is one past the last index.
        assertEquals(3, rows[0].length);
        assertTracks(rows, expanded);

        // Clearing the held playlist forces the next LOAD to read expanded.json instead of finding
        // the expanded instance in memory.
        m.set.accept(null);
        // A successful load sends no STATUS extra, so the broadcast appears as a bare name.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(intent("LOAD", "expanded.json")));
        Playlist loaded = m.get.get();
        assertEquals("pl-1", loaded.id);
        assertEquals("Evening", loaded.title);
        assertTracks(rows, loaded);
    }

    /**
     * Row i of the four arrays must equal track i's path, title, description and type, and the
     * track count must equal the row count.
     */
    private static void assertTracks(String[][] rows, Playlist playlist) {
        assertEquals(rows[0].length, playlist.tracks.size());
        for (int i = 0; i < rows[0].length; i++) {
            AudioItem item = playlist.tracks.get(i);
            assertEquals(Arrays.asList(rows[0][i], rows[1][i], rows[2][i], rows[3][i]),
                    Arrays.asList(item.path, item.title, item.description, item.type));
        }
    }

    @Test
    public void requestsWithoutTheirInputAreErrors() throws Exception {
        // An empty filename gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), handle(intent("LOAD", "")));
        // Saving with no held playlist fails with ERROR_SAVING and writes no file.
        m.set.accept(null);
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle(intent("SAVE", "nothing.json")));
        assertEquals(0, service.fileList().length);
    }

    @Test
    public void cancelTurnsTheNextLoadAndExpandIntoCancellations() throws Exception {
        Playlist original = playlist();
        m.set.accept(original);
        // saved.json is written first, so the LOAD below would have succeeded had it not been
        // cancelled.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent("SAVE", "saved.json")));
        // CANCEL goes through onStartCommand, so the manager sees it as it arrives rather than in
        // its work queue.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(intent("LOAD", "saved.json")));
        // The single cancel affects both the following LOAD and the following EXPAND.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), handle(expandIntent()));
        // Neither cancelled request replaces the held playlist, and no expanded.json is written.
        assertSame(original, m.get.get());
        assertEquals(Arrays.asList("saved.json"), Arrays.asList(service.fileList()));
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        // The preferences file is named by the action prefix without its last character.
        String prefs = m.actions.substring(0, m.actions.length() - 1);
        // Each case gives a stored STATUS and the expected "loading saving expanding" answers:
        // EXPANDING counts as all three, and EXPANDED as none.
        String[][] cases = {{"LOADING", "true false false"}, {"SAVING", "false true false"},
                {"EXPANDING", "true true true"}, {"EXPANDED", "false false false"}};
        for (String[] c : cases) {
            // commit() writes synchronously, so the checks below read the value just stored.
            service.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
            // The status string is used as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], m.loading.test(service) + " " + m.saving.test(service) + " " + m.expanding.test(service));
        }
    }
}
