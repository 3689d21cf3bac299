/*
 * Runs playlist load, expand and save requests one intent at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. Every status change is kept in
 * a volatile field and also written to SharedPreferences under "STATUS", so the static helpers
 * such as isLoading can read it from any context without the service instance. The playlist lives
 * in a static field that all handlers share: load sets it, expand reads it and replaces it with
 * the expanded result, and save writes it out. A cancel intent is acted on in onStartCommand,
 * before it is queued, so it can flag the running file store or expander and stop the service
 * while another intent is still being handled.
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

public class Audioplayer_1598380821_432099b11c_PlaylistManager extends IntentService {

    /**
     * Holds the currently loaded playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistFileStore playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared in the shown code, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The in-memory copy of the status, which the broadcast helpers put into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1598380821_432099b11c_PlaylistManager() {
        super("Audioplayer_1598380821_432099b11c_PlaylistManager");
    }

    // Action Intents
    public static final String ACTION_LOAD = actionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = actionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = actionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = actionPrefix() + "action.CANCEL";

    public static final String PLAYLIST_SAVED_ACTION =
            actionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED_ACTION =
            actionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION =
            actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Sent after expanding */
    public static final String PLAYLIST_EXPANDED_ACTION =
            actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION =
            actionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_STATUS =
            "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used when a load intent carries no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long LOAD_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 h
    public static final String EXTRA_FILES_RES_ID =
            "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Used in the expansion intent */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by the action and broadcast names, so ACTION_LOAD is this prefix followed by
     * "action.LOAD".
     */
    public static String actionPrefix() {
        return "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598380821_432099b11c.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playList) {
        loadedPlaylist = playList;
    }

    /**
     * Reads the persisted status, not the instance field, so it works without a running service;
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The max age of 0 makes loadPlaylist skip its age check, so a load started this way never
     * reports STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(ACTION_LOAD, null, context,
                Audioplayer_1598380821_432099b11c_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // setting the max age to 0L we get rid of it
    }

    /**
     * Loads the playlist  which was previously saved as named at filename.
     *
     * @param filename file id name from where read the playlist.
     * @param maxAgeMs maximum accepted file age in milliseconds; 0 or less skips the check.
     * @return the loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        playlistFile = new Playlist.PlaylistFileStore();
        if(playlistFile!=null) {
            try {
                Playlist playlist = null;
                // The time is taken before the file is read, so the measured age does not include
                // the time the load itself takes.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A failed file is ERROR_LOADING. A cancelled one returns null without changing
                // status, so status stays LOADING.
                if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!playlistFile.isCancelled() &&
                        !playlistFile.hasFailed()) {
                    // Example: now = 10,000 and timestamp = 4,000 give age 6,000; with maxAgeMs
                    // 5,000 the status becomes STALE and null is returned. A negative age, from a
                    // timestamp in the future, is also STALE.
                    long age = now - playlistFile.timestamp;
                    if(maxAgeMs>0) {
                        if (age < 0 || age > maxAgeMs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in the static field and sends PLAYLIST_LOADED_ACTION.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND so callers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }


    private void savePlaylist(Playlist playlist, String filename){

        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING and an error broadcast, as an IOException does.
        if(playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFileStore(playlist);

            if(playlistFile==null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                // On success the method returns here, so the error status and error broadcast
                // below are reached only on the failure paths.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);

    }

    /**
     * commit() writes synchronously, so the new status is already visible to readStatus when this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    /**
     * The status extra holds whatever the status is when this runs, so callers set the status
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(ERROR_ACTION);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId!=null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);

    }
    private void broadcastPlaylistSaved(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(PLAYLIST_SAVED_ACTION);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(messageIntent);
    }


    /**
     * With no "STATUS" key yet, for example before any intent has been handled, this returns
     * UNKNOWN; stored values are always enum names written by storeStatus.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences ps = context.getSharedPreferences(
                "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598380821_432099b11c.PlaylistManager",
                Context.MODE_PRIVATE);
        if (ps != null && ps.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    ps.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences ps = getSharedPreferences(
                "com.dravotra.djopusapakahitucinta.offline.Audioplayer_1598380821_432099b11c.PlaylistManager",
                Context.MODE_PRIVATE);
        if (ps != null) {
            SharedPreferences.Editor editor = ps.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the file store is left alone so the write can finish; otherwise a pending
        // or running load is marked CANCELLED, and any pending or running expander is cancelled.
        if(status!=PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
            }
        }

        if(playlistExpander!=null){
            if(playlistExpander.isPending() || playlistExpander.isRunning()){
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoading already reports true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE_MILLISECS);
                if(filename!=null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // A cancel that lands during the load ends in CANCELLED_LOADING and an error
                    // broadcast, even if a playlist was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if(playlist!=null){
                            if (playlist != null) {
                                Intent messageIntent = new Intent();
                                messageIntent.setAction(PLAYLIST_LOADED_ACTION);
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so a receiver that
                                // calls getLoadedPlaylist sees it.
                                loadedPlaylist = playlist;
                                messageIntent.putExtra(EXTRA_FILENAME, filename);
                                messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(messageIntent);
                            }

                        } else{
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            messageIntent.putExtra(EXTRA_STATUS, status.name());
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                } else{
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);

                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Expansion needs a playlist loaded earlier; without one it goes straight to
                // ERROR_EXPANDING with a null playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loaded = loadedPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if(loaded!=null) {
                    playlistId = loaded.id;
                    // Callers must pass all four array resource ids; a missing extra gives 0,
                    // which is not a valid resource id, and Resources.getStringArray throws
                    // NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With no filename extra, filename is null, "".equals(null) is false and this
                    // can be true; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before expanding starts skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (loaded != null) {
                            Resources resources = getResources();
                            if(resources!=null) {
                                playlistExpander = new Playlist.PlaylistExpander(loaded.id,loaded.title);
                                if(playlistExpander!=null){
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    // Copy the loaded playlist's properties
                                    playlistExpander.description = loaded.description;
                                    playlistExpander.category = loaded.category;
                                    playlistExpander.author = loaded.author;
                                    playlistExpander.image = loaded.image;
                                    playlist = playlistExpander.
                                            expand(files, titles, descriptions, types).getPlaylist();
                                }
                            }
                        }
                    }
                    // Cancellation is checked first, so a playlist built by a cancelled expander
                    // is dropped and not broadcast.
                    if (playlistExpander !=null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // The order is: EXPANDED, AudioService notified, static playlist replaced,
                        // broadcast, then an optional save that moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            messageIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        if(saveAfterExpanding){
                            savePlaylist(playlist,filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid; an invalid input moves
                // straight on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if(ACTION_CANCEL.equals(action)){
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
     * in the queue, so a cancel reaches the work already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                cancelled = true;
                if(playlistFile!=null) {
                    playlistFile.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
                }
                if(playlistExpander!=null){
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels whatever is still pending or running;
                // the cancel intent is still passed to super and queued, and it does nothing in
                // onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
