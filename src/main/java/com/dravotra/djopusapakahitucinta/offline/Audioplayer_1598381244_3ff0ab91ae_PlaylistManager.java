/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a stored playlist,
 * expanding the current playlist from string-array resources, and saving it, with results reported
 * as local broadcasts. onHandleIntent picks the job from the intent action, and each job writes
 * its progress through setStatus, both to a volatile field and to private SharedPreferences under
 * "STATUS", so the static isLoading, isSaving and isExpanding helpers can query it from other
 * components. A loaded or expanded playlist goes into a static field that is shared by all
 * instances and is the input for later expand and save jobs. A cancel intent is caught in
 * onStartCommand on the main thread while a job may still be running on the worker thread, and the
 * handler checks the flags it sets once each step returns.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598381244_3ff0ab91ae_PlaylistManager extends
        IntentService {
    /**
     * The action and broadcast names below all begin with this prefix, while the extra keys use a
     * different, shorter one.
     */
    private static final String ACTION_PREFIX = "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598381244_3ff0ab91ae.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that holds the persisted status under the key
     * "STATUS".
     */
    private static final String PREFS_NAME = "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598381244_3ff0ab91ae.PlaylistManager";
    private static final String ACTION_LOAD = "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598381244_3ff0ab91ae.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598381244_3ff0ab91ae.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598381244_3ff0ab91ae.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598381244_3ff0ab91ae.PlaylistManager.action.CANCEL";
    private static final String EXTRA_MAX_AGE = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_EXTRA = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_EXTRA = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_EXTRA = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_EXTRA = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_FILENAME_EXTRA = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.FILENAME";
    private static final String SAVE_PLAYLIST_EXTRA = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ERROR = "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598381244_3ff0ab91ae.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598381244_3ff0ab91ae.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598381244_3ff0ab91ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598381244_3ff0ab91ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598381244_3ff0ab91ae.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Used only when an ACTION_LOAD intent carries no max-age extra; createLoadIntent always puts
     * 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L; // 24 hours
    /**
     * Mirrors the persisted status and is reported in the STATUS extra of error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recently loaded or expanded playlist, and is the input for the expand and
     * save actions.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These three fields are volatile because onStartCommand and onDestroy read and cancel them on
     * the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel intent it is never cleared, so it also affects every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1598381244_3ff0ab91ae_PlaylistManager() {
        super("Audioplayer_1598381244_3ff0ab91ae_PlaylistManager");
    }

    /**
     * @param context
     * @param filename
     * @return intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept a file of any age, because its staleness test
        // requires maxAge > 0.
        Intent intent = new Intent(context, Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * @return action prefix for PlaylistManager intents
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * gets the current status of various playlist tasks
     * 
     * @param context
     * @return status of the PlaylistManager
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when the key is missing; stored values are always written with name(),
        // so valueOf can map them back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param context
     * @return true if expanding playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Also called by broadcastPlaylistLoaded and broadcastPlaylistExpanded just before they send.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * try to load a cached playlist
     * 
     * @param filename
     * @param maxAge
     *            of the playlist file in milliseconds
     * @return the loaded playlist or null if none could be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A fresh store replaces the field on each call, so a cancel from onStartCommand or
        // onDestroy reaches the store that is currently loading.
        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
            try {
                // The time is taken before the load, so age is measured from the start of the
                // call. Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age
                // 90000000 > maxAge, so the status becomes STALE and null is returned.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                // If the load was cancelled but did not fail, no status is set here and LOADING
                // remains; the caller then sees the cancellation and reports it.
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    // nothing to load, the playlist stays null
                    if (fileStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - fileStore.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale;
                    // with maxAge 0 or below, any age is accepted.
                    if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // valid playlist file, load the playlist
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts the playlist and
                        // stores it as current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * saves the given playlist
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist skips writing and reports ERROR_SAVING with
        // whatever filename was given, possibly null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFileStore(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                // SAVED is persisted before the broadcast, so a receiver that calls isSaving
                // already gets false.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * @param status
     *            describing the current state of the playlist manager
     */
    private void setStatus(PlaylistStatus status) {
        // Writes the field and the preference together so that instance code and static readers
        // agree.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return true if loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expansion.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return true if playlist is saving
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * utility method for saving one string into the SharedPreferences
     * 
     * @param key
     * @param value
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // commit writes synchronously on the calling thread, normally the worker thread, so
        // getStatus reads the new value right after this returns.
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * @param playlistFilename
     *            if known
     * @param playlistId
     *            if known
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        // Carries the current status name so receivers can tell which failure occurred; filename
        // and id are added only when known.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (playlistFilename != null) {
            intent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ensure other members have been created and initialized
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * ensure any ongoing saving or expanding is terminated
     */
    @Override
    public void onDestroy() {
        // The file store is marked cancelled only when the status is not SAVING, so a save in
        // progress is left alone, whereas an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // must be named onHandleIntent
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, so each job finishes before the
        // next starts.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // A missing extra falls back to 24 hours; createLoadIntent sets it to 0
                // explicitly.
                long maxAge = intent
                        .getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first and outranks a playlist that did load; the
                    // expander tested here is whatever an earlier expand in this instance left
                    // behind.
                    if (cancelled
                            || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Covers the STALE, NOT_FOUND and ERROR_LOADING cases as well as a null
                        // read; the status extra tells them apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist, so a load or an earlier expand must
                // have set it first.
                Playlist inputPlaylist = getCurrentPlaylist(), outputPlaylist = null;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = inputPlaylist.id;
                // Each of the four extras must name a string-array resource; an absent extra
                // defaults to 0.
                int filesResId = intent.getIntExtra(FILES_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_EXTRA, 0);
                int typesResId = intent.getIntExtra(TRACK_TYPES_EXTRA, 0);
                String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // A null filename passes this test, because "".equals(null) is false, but
                // savePlaylist later rejects it with ERROR_SAVING.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_PLAYLIST_EXTRA, false);
                Resources resources = null;
                // A cancel that arrived before this point stops the job before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist != null
                        && (resources = getResources()) != null) {
                    // The expander gets id and title up front, and the remaining metadata is
                    // copied from the input so the output playlist keeps it.
                    expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                            inputPlaylist.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources
                                .getStringArray(titlesResId);
                        final String[] descriptions = resources
                                .getStringArray(descriptionsResId);
                        final String[] types = resources.getStringArray(typesResId);
                        expander.description = inputPlaylist.description;
                        expander.info = inputPlaylist.info;
                        expander.author = inputPlaylist.author;
                        expander.image = inputPlaylist.image;
                        // The four arrays are passed in the order files, titles, descriptions,
                        // types.
                        outputPlaylist = expander.expand(files, titles,
                                descriptions, types).getPlaylist();
                    }
                }
                // Expander cancellation is tested before the result, since onStartCommand may have
                // cancelled it while expand was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (outputPlaylist != null) {
                    // Order here: persist EXPANDED, notify AudioService, broadcast, which also
                    // makes the output current, then optionally save it, which moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(outputPlaylist);
                    if (outputPlaylist != null) {
                        broadcastPlaylistExpanded(outputPlaylist);
                    }
                    if (save) {
                        savePlaylist(outputPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING and
                // an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
            } else if (ACTION_CANCEL.equals(action)) {
                // let onStartCommand catch this
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting in the queue behind the running job; the intent is still passed on to super and
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation on the store
            // and the expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The playlist is made current before sending, so a receiver calling getCurrentPlaylist gets
     * the loaded one; a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(
                    Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.PLAYLIST_FILENAME_EXTRA,
                    filename);
            intent.putExtra(
                    Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.PLAYLIST_ID_EXTRA,
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent for any load that ends without a playlist and without cancellation, with the status
     * naming the reason.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.STATUS_EXTRA,
                status.name());
        intent.putExtra(
                Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.PLAYLIST_FILENAME_EXTRA,
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the id travels in the intent; receivers get the expanded playlist itself through
     * getCurrentPlaylist, which is set just before sending.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(
                    Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.PLAYLIST_ID_EXTRA,
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
