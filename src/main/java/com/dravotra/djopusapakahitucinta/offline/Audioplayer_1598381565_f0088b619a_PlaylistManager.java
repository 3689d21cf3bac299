/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to other components through LocalBroadcastManager broadcasts.
 * Each step is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * the static isLoading, isExpanding and isSaving checks can read it without a service instance. A
 * successful load or expand stores its result in the static shared playlist; expand reads that
 * playlist and save writes it. A cancel request is handled on the calling thread in
 * onStartCommand: it sets flags on the task objects, and the worker thread checks those flags
 * after each long step. Status must be set before an error or not-loaded broadcast is sent,
 * because those broadcasts carry the current status name.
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

public class Audioplayer_1598381565_f0088b619a_PlaylistManager extends IntentService {

	// Intent actions.
	public static final String ACTION_LOAD = "com.exampledev.djopusapakahitucinta.offline.Audioplayer_1598381565_f0088b619a.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.exampledev.djopusapakahitucinta.offline.Audioplayer_1598381565_f0088b619a.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.exampledev.djopusapakahitucinta.offline.Audioplayer_1598381565_f0088b619a.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.exampledev.djopusapakahitucinta.offline.Audioplayer_1598381565_f0088b619a.PlaylistManager.action.EXPAND";
	
	// Intent extras.
	public static final String EXTRA_STATUS = "com.exampledev.djopusapakahitucinta.offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.exampledev.djopusapakahitucinta.offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID= "com.exampledev.djopusapakahitucinta.offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.djopusapakahitucinta.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.exampledev.djopusapakahitucinta.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.exampledev.djopusapakahitucinta.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.djopusapakahitucinta.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.djopusapakahitucinta.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.djopusapakahitucinta.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.exampledev.djopusapakahitucinta.offline.Audioplayer_1598381565_f0088b619a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.exampledev.djopusapakahitucinta.offline.Audioplayer_1598381565_f0088b619a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.djopusapakahitucinta.offline.Audioplayer_1598381565_f0088b619a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";		
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.djopusapakahitucinta.offline.Audioplayer_1598381565_f0088b619a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.exampledev.djopusapakahitucinta.offline.Audioplayer_1598381565_f0088b619a.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file holding only the last status, read back by getStatus through any
	 * ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.exampledev.djopusapakahitucinta.offline.Audioplayer_1598381565_f0088b619a.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 1000*60*60*24 = 86,400,000, which fits in an int, so the product does not overflow before it
	 * is widened to long; it applies only when a load intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24; // 24 hours

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives any one service instance; broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setSharedPlaylist write it, and expand and save read it.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the store for both loads and saves, which is why onDestroy checks the status before
	 * cancelling it.
	 */
	private volatile Playlist.PlaylistFileStore loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Only ACTION_CANCEL sets this, and nothing in this class resets it, so every later load or
	 * expand in the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1598381565_f0088b619a_PlaylistManager() {
		// The string names the worker thread.
		super("Audioplayer_1598381565_f0088b619a_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.exampledev.djopusapakahitucinta.offline.Audioplayer_1598381565_f0088b619a.PlaylistManager.";
	}

	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well as saving, because an expand may be followed by a
		// save.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, so the 24-hour default never
	 * applies to intents built here.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598381565_f0088b619a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
		// stored string is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels a pending or running load on destroy but leaves it alone while the status is
		// SAVING, since loadTask may be holding a save in progress.
		if (this.status != PlaylistStatus.SAVING &&
				this.loadTask != null &&
				(this.loadTask.isPending() || this.loadTask.isRunning())) {
			this.loadTask.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
		}
		if (this.expandTask != null &&
				(this.expandTask.isPending() || this.expandTask.isRunning())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// For a null or empty filename no load is tried; the error broadcast then has no
				// filename extra when the name was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
					boolean notify = true;
					// Cancellation is checked only after loadPlaylist returns. Any cancelled task
					// blocks the loaded and not-loaded broadcasts, including an expandTask left
					// over from an earlier expand.
					if (this.cancelled ||
							((this.loadTask != null && this.loadTask.isCancelled()) ||
							 (this.expandTask != null && this.expandTask.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						notify = false;
					}
					if (p != null) {
						if (notify) {
							broadcastPlaylistLoaded(filename, p);
						}
					} else {
						// The not-loaded broadcast carries the reason set in loadPlaylist, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						if (notify) {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once so the whole expand works on the same playlist even
				// if setSharedPlaylist replaces it meanwhile.
				Playlist originalPlaylist = sharedPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = originalPlaylist.id;
				Playlist newPlaylist = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this check, so saving can still be requested;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(outputFilename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (originalPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander keeps the original id and title; the other metadata is
						// copied over before expand runs.
						this.expandTask = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (this.expandTask != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);						
							this.expandTask.author = originalPlaylist.author;
							this.expandTask.info = originalPlaylist.info;
							this.expandTask.description = originalPlaylist.description;
							this.expandTask.image = originalPlaylist.image;
							newPlaylist = this.expandTask.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}
				// Checks the flag that onStartCommand sets through expandTask.cancel() while
				// expand is running.
				if (this.expandTask != null && this.expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which the broadcast below makes
						// shared.
						AudioService.onPlaylistExpanded(newPlaylist);
						// broadcastPlaylistExpanded stores the new playlist as shared before
						// sending, and only then does the optional save run, so listeners see
						// EXPANDED before any SAVED or error broadcast.
						broadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, outputFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds right now; if it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist p = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so a cancel takes effect while the worker is
			// busy. The cancel intent is still queued by super.onStartCommand, and onHandleIntent
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loadTask != null) {
					this.loadTask.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
				}
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
				// stopSelf with no start id stops the service whatever intents are still queued;
				// onDestroy then cancels the tasks again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the playlist stored in the given file.
	 * @param filename Name of the file to load the playlist from
	 * @param maxAgeInMillisecs Maximum age of the file; 0 or less accepts any age
	 * @return the playlist, or null if it could not be loaded or the file is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist p = null;
		try {
			this.loadTask = new Playlist.PlaylistFileStore();
			if (this.loadTask != null) {
				// The time is taken before the load so the age is measured from the request. For
				// example, with a timestamp of 10:00 and now 10:30, the age is 1,800,000 ms, which
				// is within 86,400,000, so the result is FRESH.
				long now = System.currentTimeMillis();
				this.loadTask.load(this, filename);
				if (this.loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!this.loadTask.isCancelled() && !this.loadTask.hasFailed()) {
					long fileAge = now - this.loadTask.timestamp;
					// A negative age, meaning a timestamp in the future, is rejected unless the
					// age limit is 0 or less.
					if (maxAgeInMillisecs <= 0L || (fileAge >= 0L && fileAge <= maxAgeInMillisecs)) {
						p = this.loadTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the caller checks for
						// cancellation, so it can receive a playlist whose loaded broadcast is
						// later held back.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		Throwable error = null;
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Put in loadTask so cancel in onStartCommand can reach it; onDestroy skips it because
			// the status is SAVING.
			this.loadTask = new Playlist.PlaylistFileStore(p);
			if (this.loadTask != null) {
				try {
					this.loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = e;
				}
			}
		}
		// Only an IOException sets error; bad input was already reported in the first branch, so
		// no error is broadcast twice.
		if (error != null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers can call getSharedPlaylist right away; nothing is
			// sent for a null playlist.
			sharedPlaylist = p;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = p;
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; the filename and playlist id are added only when they are
		// non-null.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously on the worker thread, so the stored status is current before
		// the next broadcast goes out.
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String prefName, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored as the enum name so getStatus can turn it back with valueOf.
				editor.putString(prefName, value.name());
				editor.commit();
			}
		}
	}

}
