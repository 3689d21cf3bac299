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
 * Service that loads, expands and saves Playlists on its worker thread, and keeps the status of
 * the latest operation in the shared preferences.
 * </p>
 * It sends the following local broadcasts upon completion of the actions it is requested to do:
 * <ul>
 * <li>PLAYLIST_LOADED, when it has completed loading a Playlist.</li>
 * <li>PLAYLIST_NOT_LOADED, when a requested Playlist failed to load.</li>
 * <li>PLAYLIST_EXPANDED, when it has expanded a Playlist.</li>
 * <li>PLAYLIST_SAVED, when it has saved a Playlist.</li>
 * <li>ERROR, when an operation requested of it has failed or has been cancelled.</li>
 * </ul>
 * Possible status values sent with the ERROR broadcast are:
 * <ul>
 * <li>CANCELLED_LOADING - occurs when a load operation has been cancelled</li>
 * <li>ERROR_LOADING - occurs when no filename was given to load from</li>
 * <li>CANCELLED_EXPANDING - occurs when an expand operation has been cancelled</li>
 * <li>ERROR_EXPANDING - occurs when expanding a playlist has failed</li>
 * <li>ERROR_SAVING - occurs when saving a playlist has failed</li>
 * </ul>
 *
 * @see AudioService
 */
public class  Audioplayer_1598380627_68dd025ff3_PlaylistManager extends IntentService {

    /** Load action for creating intents */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** Expand action for creating intents */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** Save action for creating intents */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** Cancel action for creating intents */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /** Playlist saved broadcast action */
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** Playlist loaded broadcast action */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Playlist loaded error broadcast action */
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Playlist expanded broadcast action */
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Error broadcast action */
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Filename key for extras */
    public static final String EXTRA_FILENAME = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.FILENAME";
    /** The resource ID of the track files list */
    public static final String EXTRA_FILES_RES_ID = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.FILES_RES_ID";
    /** The resource ID of the titles list */
    public static final String EXTRA_TITLES_RES_ID = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.TITLES_RES_ID";
    /** The resource ID of the descriptions list */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The resource ID of the track types list */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Key for the status extra, which carries the status of this Service in a broadcast */
    public static final String EXTRA_STATUS = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.STATUS";
    /**
     * The maximum age in milliseconds of a playlist accepted as "good enough"
     *
     * @see #loadPlaylist(String, long)
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The ID of a playlist */
    public static final String EXTRA_PLAYLIST_ID = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.PLAYLIST_ID";
    /** Boolean extra that tells the expander to save the playlist when it's finished expanding */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Reads and writes the playlist file of the current load or save operation. */
    private volatile Playlist.PlaylistFileStore fileStore;
    /** Broadcast manager for sending local (private) broadcasts */
    private LocalBroadcastManager localBroadcastManager;
    /** Latest status of this Service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The Playlist last loaded or expanded by this Service. This value is stashed statically so
     * it can be accessed outside this Service.
     */
    private static Playlist loadedPlaylist;

    /** Expands the loaded Playlist with the track data held in resource arrays. */
    private volatile Playlist.PlaylistExpander expander;

    /** Whether the operations of this Service have been cancelled. */
    private volatile boolean cancelled;


    /** Creates the service with a worker thread named after this class. */
    public Audioplayer_1598380627_68dd025ff3_PlaylistManager() {
        super(Audioplayer_1598380627_68dd025ff3_PlaylistManager.class.getSimpleName());
    }

    /**
     * Create a prefix for use in instantiating constants for identifying actions and broadcasts
     *
     * @return the prefix
     */
    public static String getActionPrefix() { return "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598380627_68dd025ff3.PlaylistManager."; }

    /**
     * Create an intent to have the PlaylistManager service load a playlist from a file
     *
     * @param filename
     *  @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1598380627_68dd025ff3_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so any copy on file is
        // accepted however old it is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1598380627_68dd025ff3_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Returns null on cancellation, failure, a stale copy, a missing file or an IOException, and
     * records the matching status. After a cancellation it returns without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        this.fileStore = new Playlist.PlaylistFileStore();
        if (this.fileStore != null) {
            try {
                long loadPeriodStart = System.currentTimeMillis();
                this.fileStore.load(this, filename);
                // A failed read is ERROR_LOADING; a cancelled one leaves the status as it was.
                // onHandleIntent then reports either a cancellation or a not-loaded broadcast.
                if (this.fileStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.fileStore.isCancelled() || this.fileStore.hasFailed()) return loadedPlaylist;
                // Check whether we found an acceptably fresh copy
                long ageMillisecs = loadPeriodStart - this.fileStore.timestamp;
                // A negative age means lastModified is later than now, and it counts as stale too.
                // The check applies only when maxAgeMillisecs is positive.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0
                                            || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
                // The status becomes FRESH only after readPlaylist succeeds; if it throws, the
                // catch blocks set the status instead.
                loadedPlaylist = this.fileStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
                return loadedPlaylist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, reports ERROR_SAVING without touching any
     * file. Every outcome ends in one broadcast: PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError omits the filename extra when it is null.
            broadcastError(filename, null);
            return;
        }
        // Attempt to save the passed Playlist to the given file
        setStatus(PlaylistStatus.SAVING);
        this.fileStore = new Playlist.PlaylistFileStore(playlist);
        if (this.fileStore == null) return;
        try {
            this.fileStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * The status goes to both the field and the shared preferences. The field feeds this
     * instance's broadcasts; the preferences let the static isLoading, isSaving and isExpanding
     * checks read it from other components. Call this before broadcastError, which sends the
     * current field value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // The preferences name and the "STATUS" key must match the ones in readStatus.
        SharedPreferences preferences = getSharedPreferences(
                "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598380627_68dd025ff3.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made right after this
                // returns already sees the new value.
                preferencesEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tell whether this PlaylistManager Service is currently expanding a Playlist.
     *
     * @param context
     *  @return true if a playlist is being expanded - otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Returns the Playlist last loaded or expanded by this Service.
     *
     *  @return the playlist, or null if there is none
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Tell whether this PlaylistManager Service is currently loading or expanding a Playlist.
     *
     *
     * @param context
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving, because an expand can end by
        // saving.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
               || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tell whether this PlaylistManager Service is currently saving or expanding a Playlist.
     *
     *
     * @param context
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
               || (status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context
                .getSharedPreferences(
                        "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598380627_68dd025ff3.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // The stored name must match a current PlaylistStatus constant; otherwise valueOf
            // throws IllegalArgumentException. With no stored value, the result is UNKNOWN.
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        // The broadcast manager must exist before onHandleIntent sends anything; intents reach the
        // worker only after onCreate.
        super.onCreate();
        // Obtain a reference to a broadcast manager for sending local (private) broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop pending file and expansion work
        if ((status != PlaylistStatus.SAVING) && (this.fileStore != null) &&
            (this.fileStore.isPending() || this.fileStore.isRunning())) {
            this.fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so a load, an expand and a save
        // never overlap within one instance.
        if (intent == null) return;
        final String action = intent.getAction();
        // ----------- PlaylistLoader   ------------
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so a missing filename moves the
            // status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Report a cancellation that happened while loading
            if (cancelled || ((this.fileStore != null) && this.fileStore
                                    .isCancelled()) || ((this.expander != null) &&
                                              this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist == null) {
                    final Intent not_found_msg = new Intent();
                    not_found_msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    not_found_msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent here says why the load failed, e.g. STALE or NOT_FOUND.
                    not_found_msg.putExtra(EXTRA_STATUS, status.name());
                    not_found_msg.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(not_found_msg);
                    return;
                }
                if (playlist != null) {
                    final Intent loaded = new Intent();
                    loaded.setAction(ACTION_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Remember the loaded Playlist statically
                    setLoadedPlaylist(playlist);
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loaded);
                }
            }
            // ----------- PlaylistExpander ------------
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Check the indicated Playlist
            Playlist playlist = Audioplayer_1598380627_68dd025ff3_PlaylistManager.getLoadedPlaylist();
            final String playlistId = (playlist == null) ? null : playlist.id;

            // A missing resource-ID extra yields 0. getStringArray rejects that with
            // Resources.NotFoundException, which is not caught here, so all four IDs are required.
            int trackFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            String[] trackFiles = null;
            int trackTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            String[] trackTitles = null;
            int trackDescrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            String[] trackDescrs = null;
            int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String trackTypes[] = null;

            // Get the name of the file to save the Playlist to, if required to do so
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename does not, and the later save
            // then reports ERROR_SAVING.
            boolean saveNeeded =
                    (("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
            if (playlist != null) {
                Playlist expandedPlaylist = null;
                // A cancel received earlier skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            trackFiles = resources.getStringArray(trackFilesResID);
                            trackTitles = resources.getStringArray(trackTitlesResID);
                            trackDescrs = resources.getStringArray(trackDescrsResID);
                            trackTypes = resources.getStringArray(trackTypesResID);
                            this.expander.description = playlist.description;
                            this.expander.descriptionFile = playlist.descriptionFile;
                            this.expander.hash = playlist.hash;
                            this.expander.trackCount = playlist.trackCount;
                            expandedPlaylist =
                                    this.expander.expand(trackFiles, trackTitles, trackDescrs, trackTypes).getPlaylist();
                        }
                    }
                }

                // In case the playlist was cancelled while expanding, report the cancellation
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Tell the audio service that the Playlist has been expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Now broadcast the expanded Playlist
                        if (expandedPlaylist != null) {
                            final Intent expanded = new Intent();
                            expanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast,
                            // so receivers read the expanded copy.
                            setLoadedPlaylist(expandedPlaylist);
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expanded);
                        }
                        if (saveNeeded) {
                            // The save runs after PLAYLIST_EXPANDED is sent and reports its own
                            // outcome separately.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            // ----------- Save the loaded Playlist  ----------
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist reports a null loaded playlist or a missing filename as ERROR_SAVING.
            savePlaylist(
                    getLoadedPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME)
            );
            // ----------- Cancelling is handled in onStartCommand ----------
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy, so cancellation
        // is flagged here rather than waiting in the queue behind the current work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.fileStore != null) {
                    // The state is set directly; the load path checks it through isCancelled.
                    this.fileStore.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping ends the service, so requests still queued behind the current one are
                // not handled.
                stopSelf();
            }
        }
        // The super call still queues the intent; a cancel intent reaching onHandleIntent does
        // nothing there.
        return super.onStartCommand(intent, flags, startid);
    }
}
