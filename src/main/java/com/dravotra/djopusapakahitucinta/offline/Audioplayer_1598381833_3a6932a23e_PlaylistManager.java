/*
 * Runs playlist work in the background: it loads a playlist from a file, expands it with track
 * arrays from app resources, and saves it, reporting each outcome as a local broadcast. Callers
 * send LOAD, EXPAND, SAVE or CANCEL intents, and onHandleIntent handles them one at a time on the
 * service's worker thread. CANCEL is also caught earlier in onStartCommand, so it can stop the
 * file store or expander while they are still running. Every status change is written to shared
 * preferences, which lets the static isLoading, isSaving and isExpanding helpers read it from any
 * context. Loaded or expanded playlists go into a static field, and EXPAND reads its input from
 * that field.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand and save playlists.
 */
public class Audioplayer_1598381833_3a6932a23e_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598381833_3a6932a23e";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

    private static final String STATUS = "STATUS";
    private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile. It is only ever set to true, so one CANCEL affects every later intent
     * handled by this service instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the not-loaded
     * broadcast read it, so status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances. It is replaced after a successful LOAD or EXPAND,
     * or through setCurrentPlaylist, and it is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy can mark the running
     * operation cancelled while onHandleIntent is still inside it.
     */
    private volatile Playlist.PlaylistFileStore playlistStorage;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1598381833_3a6932a23e_PlaylistManager() {
        super("Audioplayer_1598381833_3a6932a23e_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a stored playlist is
     * accepted however old it is. The one-day default in onHandleIntent applies only when the
     * extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598381833_3a6932a23e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so it works without a running service instance, but it only
     * reflects the last status that was written.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving here and in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1598381833_3a6932a23e_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the stored playlist only if the file loads, is not cancelled and is fresh enough.
     * Otherwise it returns null and leaves the reason in status. Example: with a max age of
     * 86,400,000 and a timestamp two hours old, the age is 7,200,000, so the playlist is accepted.
     * A timestamp in the future gives a negative age, which is STALE unless the max age is 0 or
     * less.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist readPlaylist = null;

        playlistStorage = new Playlist.PlaylistFileStore();
        if (playlistStorage != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();

                playlistStorage.load(this, filename);
                // On failure the next branch is skipped, so null is returned and ERROR_LOADING
                // stays in place.
                if (playlistStorage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long playlistAge = now - playlistStorage.timestamp;
                    if (maxAgeMilliSecs <= 0 ||
                            (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
                        readPlaylist = playlistStorage.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(readPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return readPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Shared by the SAVE action and by EXPAND when saving after expansion. A null playlist or a
     * null or empty filename gives ERROR_SAVING and an error broadcast, without touching the file
     * store.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistStorage = new Playlist.PlaylistFileStore(playlist);

        if (playlistStorage == null) {
            return;
        }

        try {
            playlistStorage.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the preferences, keeping the in-service view and the static
     * helpers in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling thread, so the new status is stored before the
     * next step, such as a broadcast, runs.
     */
    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status as the error reason, which is why every caller sets status just
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method depends on this having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // CANCEL intents are still passed on and queued; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A file-store operation is marked cancelled only when the status is not SAVING, so a save in
     * progress is left to finish. A pending or running expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null) {
                if (playlistStorage.isPending() ||
                        playlistStorage.isRunning()) {
                    playlistStorage.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() ||
                    expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // A cancel takes priority even when a playlist was read: the playlist is dropped,
                // and CANCELLED_LOADING is broadcast as an error.
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent intentPlaylistLoad = new Intent();
                        intentPlaylistLoad.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentPlaylistLoad.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast, so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;

                        intentPlaylistLoad.putExtra(EXTRA_FILENAME, filename);
                        intentPlaylistLoad.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(intentPlaylistLoad);
                    }
                } else {
                    Intent intentPlaylistNotLoad = new Intent();
                    intentPlaylistNotLoad.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoad.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intentPlaylistNotLoad.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoad.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intentPlaylistNotLoad);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // A missing extra leaves 0, and getStringArray rejects that with
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. In that case savePlaylist later reports
                    // ERROR_SAVING instead of saving.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL arriving during expand() can call
                            // cancel() on it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                final String[] trackFilenames = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits the title, author, description
                                // and update time of the current one.
                                expander.title = playlist.title;
                                expander.author = playlist.author;

                                expander.description = playlist.description;
                                expander.updated = playlist.updated;

                                newPlaylist = expander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the new playlist before currentPlaylist is replaced
                        // and before the expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(intentPlaylistExpanded);
                        }

                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If the playlist or filename is invalid, savePlaylist overwrites this with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds at this moment. If it is null, the save
                // becomes an error broadcast.
                Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
