/*
 * Runs an Android service that keeps named AudioCacheMap instances in a static registry and treats
 * one of them as the current cache, on which every AudioCacheController method acts. Downloads,
 * saves, loads and updates of other caches are handed to separate services started by intent.
 * Their results come back as local broadcasts to four inner receivers, which onCreate registers
 * and onDestroy unregisters. Receivers update item status in the current cache, and statusCallback
 * stamps lastChangeTime and re-broadcasts each change. Started downloads raise activeDownloads and
 * keep the service in the foreground; at zero the cache is saved if changed and the foreground
 * state is dropped.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService is a service that maintains and manages a cache of media
 * files.
 * <p/>
 * Several caches may be registered by filename; one of them is the current
 * cache that the controller methods work on.
 */

public class AudioCacheService extends Service
        implements AudioCacheController {

    /*
     * Notification used for foreground service.
     * Allocated on first use but re-used for all subsequent uses
     * of service when active.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every broadcast sent or received in this class goes through this app-local manager. It is
     * only set in onCreate, so no broadcast or receiver registration may happen before that.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Static, so the registry is shared by every instance and outlives any one service.
     * registerCache creates it lazily, so it is null until the first registration and each reader
     * checks for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * One id serves both the foreground notification and the progress updates, so each progress
     * update replaces the notification shown by startForeground.
     */
    private final static int NOTIFICATION_ID = R.id.audio_download_notification;
    private NotificationManager notificationManager;
    /**
     * Gets each status change after the local broadcast has been sent; while it is null only the
     * broadcast goes out.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Each receiver field is null while that receiver is unregistered. onCreate registers only the
     * fields that are null, and onDestroy unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Reports the outcome of a removal inside a cache map. It is attached to every map that
     * switchCache or the merge path makes current, and onDestroy detaches it.
     */
    private final AudioCacheMap.CacheRemovalListener removalListener =
            new AudioCacheMap.CacheRemovalListener() {
                @Override
                public void onRemoved(String url, String filename, boolean removed) {
                    // A successful removal becomes a DELETED broadcast with the URL and path. A
                    // failure becomes an ERROR broadcast whose message names the file.
                    if (removed) {
                        broadcastDeleted(url, filename);
                    } else {
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
                    }
                }
            };

    /*
     * The currentCache is always pointed by AudioCacheController interface
     * methods. To select a different cache to use with the controller methods,
     * developers will call {@link #selectCache(String)}, which will set
     * this currentCache member variable to point to the specified cache,
     * loading it, if necessary, from internal storage.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), removalListener);
    /**
     * Name under which the current cache is registered and saved. An empty value means the current
     * cache has no file yet, which selectCache treats as the case where the current cache is
     * merged into the selected one.
     */
    private String currentFilename = "";
    /**
     * Name of a cache to load once the running save ends. Each saver result loads it and clears
     * it, and loadCache clears it when it starts that same load itself.
     */
    private String pendingFilename = "";
    /**
     * Filename of the save under way, or "" when none is tracked. Saver results for any other name
     * are ignored. It is only set to "" once onCreate registers the saver receiver.
     */
    private String savingFilename;
    /**
     * Filename of the load under way, or "" when none is tracked. loadCache skips a repeat request
     * for this name, and CANCELLED, FILE_NOT_FOUND and ERROR results for other names are ignored.
     */
    private String loadingFilename;
    /**
     * Wall-clock milliseconds of the last status change, of the request of the last confirmed
     * save, and of the request of the save under way; see hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Copied into lastSavedTime only when a SAVED result arrives for savingFilename.
     */
    private long saveRequestTime;
    /**
     * URLs whose download was started and whose final result has not yet arrived. The set is made
     * lazily and set back to null once it empties, so isPending returns false both before the
     * first download and after the last one.
     */
    private Set<String> pendingUrls;
    /**
     * Count of started downloads still awaiting DOWNLOADED, CANCELLED or ERROR. Each decrement
     * clamps it at 0, so extra results for the current cache never push it negative.
     */
    private int activeDownloads;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a ServiceBinder holding this service and can call the controller
        // methods on it directly.
        return new ServiceBinder<>(this);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before the receivers below are registered, because registration goes
        // through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // startDownload later asks ConnectivityChecker.isConnected before starting a download.
        ConnectivityChecker.init(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Android O and later require a channel for the notification. The id must match the one
        // passed to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            String id = "audio_cache";
            NotificationChannel channel =
                    new NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration keep
            // the download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null or EMPTY current cache with a fresh one sized by defaultCacheSize.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), removalListener);
        // Without this listener, status changes in the current cache would be neither broadcast
        // nor timestamped, and hasUnsavedChanges would stay false.
        currentCache.statusListener = statusCallback;

        // Registering only while the field is null keeps registration paired with the
        // unregistration in onDestroy.
        if (downloaderReceiver == null) {
            // The filter lists the five FileDownloader result actions that FileDownloaderReceiver
            // handles. The category lets it match intents carrying CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter(
                    "com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Covers the three AudioCacheSaver outcomes. savingFilename starts as "", so the first
            // save request is never mistaken for a repeat.
            IntentFilter filter =
                    new IntentFilter("com.dravotra.djopusapakahitucinta.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dravotra.djopusapakahitucinta.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dravotra.djopusapakahitucinta.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Covers the four AudioCacheLoader outcomes, FILE_NOT_FOUND included. loadingFilename
            // starts as "" so the first load is always started.
            IntentFilter filter = new IntentFilter("com.dravotra.djopusapakahitucinta.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dravotra.djopusapakahitucinta.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dravotra.djopusapakahitucinta.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dravotra.djopusapakahitucinta.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Covers the three AudioCacheUpdater outcomes. These report downloads written into a
            // cache that was no longer current when the download finished.
            IntentFilter filter =
                    new IntentFilter("com.dravotra.djopusapakahitucinta.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dravotra.djopusapakahitucinta.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dravotra.djopusapakahitucinta.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Provides the default cache size.
     *
     * @return int number of items allowed in an AudioCacheMap
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request must carry an action. The chain below compares it against the
        // AudioCache action names and ignores unknown ones.
        final String action = intent.getAction();
        if (action.equals("com.dravotra.djopusapakahitucinta.offline.AudioCache.action.START")) {
            // Nothing to do: starting the service is enough.
        } else if (action.equals("com.dravotra.djopusapakahitucinta.offline.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // saveCache receives an empty or null name and startSaver does nothing.
            String filename = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED defaults to false, which saves unconditionally. With true, a change
            // at 1000 and a save requested at 1500 skip the save, while a change at 1600 saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dravotra.djopusapakahitucinta.offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.dravotra.djopusapakahitucinta.offline.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving. loadCache then ignores empty names and repeats of
            // loadingFilename.
            String filename = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.dravotra.djopusapakahitucinta.offline.AudioCache.action.SET_ITEM")) {
            // No action taken.
        } else if (action.equals("com.dravotra.djopusapakahitucinta.offline.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false and a missing autoplay intent is null.
            // startDownload handles a null or empty URI by returning false.
            final String fromUri = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dravotra.djopusapakahitucinta.offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dravotra.djopusapakahitucinta.offline.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravotra.djopusapakahitucinta.offline.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dravotra.djopusapakahitucinta.offline.AudioCache.action.DELETE")) {
            // The DELETE action reuses FROM_URI as the cache key. The boolean result of
            // deleteCache is not reported back.
            deleteCache(intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI"));
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it until a
        // new start request arrives.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast can touch the cache while it is
        // being torn down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before currentCache is cleared, since it saves currentCache under
        // currentFilename.
        saveIfChanged();
        // Detaching both listeners stops a map that may stay reachable through the static registry
        // from calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.removalListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only defers to Service; removing the task neither saves nor stops anything here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each call raises activeDownloads, and each finished, cancelled or failed pending download
     * lowers it. Calling startForeground again with the same id replaces the existing
     * notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The builder is made once and then reused. Later calls only change its content text and
     * progress, so the title, icon, channel and ongoing flag set here persist. A new download
     * resets the text to "" but keeps the last progress values.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Forwards status changes of the current cache as broadcasts and to the
     * status listener.
     */
    private final StatusListener statusCallback =
            new StatusListener() {
                @Override
                public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
                    // This timestamp is what hasUnsavedChanges compares against lastSavedTime, so
                    // every status change marks the cache as changed.
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.dravotra.djopusapakahitucinta.offline.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.STATUS", status.name());
                    intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILE", filename);
                    // Listeners inside the app get the change as a STATUS_CHANGE broadcast
                    // carrying the enum name, and the optional direct listener is called after it.
                    localBroadcast.sendBroadcast(intent);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(filename, status);
                    }
                }
            };

    private void saveCache(String filename) {
        // Always saves the current cache, under whatever name is passed, which may differ from
        // currentFilename.
        startSaver(filename, currentCache);
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Empty names and null maps are ignored. A request for the name already being saved is
        // dropped. A request for a different name replaces savingFilename, so the earlier save's
        // result no longer matches and is ignored by the saver receiver.
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the filename, so the map must be in the static registry
                // under that name before the saver starts.
                registerCache(filename, cacheMap);
                intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME", filename);
                savingFilename = filename;
                saveRequestTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later and plain
                // startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Registering a null map removes the name instead, and empty or null names are ignored.
     * ConcurrentHashMap rejects null keys and values, which these checks never pass to it.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap findCache(String filename) {
        // Returns null for a null or empty name, before anything has been registered, or when the
        // name is unknown.
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0)
            if (cacheMaps != null)
                cache = cacheMaps.get(filename);
        return cache;
    }


    /**
     * Sets the flag "notfound_" + filename in the preferences file named TAG; for example
     * "old.cache" gives the key "notfound_old.cache". mergeCache reads the same key and skips
     * names that carry it. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences statusPrefs = context.getSharedPreferences(TAG,
                    MODE_PRIVATE);
            if (statusPrefs != null) {
                SharedPreferences.Editor editor = statusPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts loading the cache file with the given name.
     */
    final void loadCache(String filename) {
        // Empty names and a repeat of the load under way are ignored. Only the filename is sent,
        // and the loaded data comes back through AudioCacheLoaderReceiver.
        if (filename != null && filename.length() > 0)
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // Clearing pendingFilename here stops a later saver result from starting this same
                // load a second time.
                if (filename.equals(pendingFilename))
                    pendingFilename = "";
            }
    }

    private void saveIfChanged() {
        // Saves under currentFilename; when that is empty, startSaver does nothing and the changes
        // stay counted as unsaved.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds and start at 0, so nothing counts as changed
        // until the first status change. Example: a change at 1000 and a confirmed save requested
        // at 1500 give false; a further change at 1600 gives true.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Sent after a normal load has become current and after a merge-and-delete load has merged.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djopusapakahitucinta.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; only the FILENAME extra says which file was
     * involved.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djopusapakahitucinta.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE, so
     * receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djopusapakahitucinta.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent when a download is skipped because the item is cached and its file exists, with the URL
     * and the existing path.
     */
    private void broadcastAlreadyInCache(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djopusapakahitucinta.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI", url);
        intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.TO_PATH", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used both for downloads into the current cache and for those finished by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djopusapakahitucinta.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI", url);
        intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.TO_PATH", filename);
        localBroadcast.sendBroadcast(intent);
    }


    /**
     * Sent by the removal listener and by deleteCache once a file has been deleted.
     */
    final void broadcastDeleted(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djopusapakahitucinta.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI", url);
        intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.TO_PATH", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Callers pass the item's URL as the file argument, so FILE holds a URL here rather than a
     * path.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dravotra.djopusapakahitucinta.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILE", file);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Makes the cache registered under the given filename the current one.
     * If none is registered, a new cache is created and loaded from storage.
     * Either way the previous current cache is optionally merged into it.
     */
    private void switchCache(String filename, boolean merge) {
        // A map found in the registry is reused; otherwise a fresh one is made, registered and
        // loaded.
        final AudioCacheMap existingCache = findCache(filename);
        if (existingCache == null) {
            final AudioCacheMap previousCache = currentCache;
            // The fresh map takes over only when nothing is registered under the name. Its content
            // arrives later through loadCache, and until then it holds at most what was merged
            // into it.
            currentCache = new AudioCacheMap(defaultCacheSize(), removalListener);
            if (merge)
                currentCache.merge(previousCache);
            currentCache.statusListener = statusCallback;
            // Registered before the load starts. When LOADED arrives for this name, switchCache
            // runs again, finds this same object as current, and so skips the merge.
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            // Listeners are reattached because onDestroy detaches them from the map, and the map
            // itself may have stayed in the registry.
            existingCache.removalListener = removalListener;
            existingCache.statusListener = statusCallback;
            if (merge) {
                // Merging is skipped when the found map already is the current one, so a map is
                // never merged into itself.
                if (currentCache != null && existingCache != currentCache)
                    existingCache.merge(currentCache);
            }
            currentCache = existingCache;
        }
        // Both branches end with the new name current. Later saves, downloads and receiver checks
        // use this name.
        currentFilename = filename;
    }

    /**
     * The set is made on first use. Adding a URL already present changes nothing, so repeated
     * DOWNLOADING broadcasts are harmless.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        // Null-safe on both the set and the URL, so it simply answers false before any download
        // has started.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }
    //
    //  AudioCacheController interface methods
    //

    @Override
    public final void selectCache(String filename) {
        // An empty name changes nothing, and so does the name of the cache already current.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // When the current cache has no file yet, its items would otherwise be lost, so
                // they are merged into the selected cache instead of being saved.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No current file yet: merge the current cache into the selected one.
                    switchCache(filename, true);
                    return;
                }
                // The outgoing cache is registered and saved under its old name before the switch,
                // so findCache can return it later. For example, with "a" current, selecting "b"
                // saves "a" and switches to "b" without merging.
                registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            // Also reached when there is no current cache, as after onDestroy; switchCache then
            // finds or creates the selected cache without merging anything.
            switchCache(filename, false);
        }
    }

    /**
     * Initiates a background download of the file at the specified
     * URI.
     *
     * @param fromUri
     * @return true if the file is already cached or pending, or a download was started
     */
    @Override
    public final boolean download(String fromUri) {
        // Never overwrites or autoplays, and passes no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final boolean startDownload(final String fromUri,
                                 final boolean overwrite,
                                 final boolean autoplay,
                                 final PendingIntent autoplayIntent) {
        boolean success = false;
        // A URL already pending returns true without starting a second download or raising the
        // counter.
        if (isPending(fromUri)) {
            success = true;
        } else {
            if (currentCache != null
                    && fromUri != null && fromUri.length() > 0) {
                // With overwrite false, an item that is cached and whose file still exists is
                // marked READY and reported, without any download or notification. If the file is
                // gone, a new download is made instead.
                if (!overwrite && currentCache.contains(fromUri)) {
                    String filename = currentCache.getPath(fromUri);
                    File downloadFile = new File(filename);
                    if (downloadFile.exists()) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, filename);
                        return true;
                    }
                }
                // Without a connection it returns false and leaves the item, counter and
                // notification untouched.
                success = ConnectivityChecker.isConnected();
                if (success) {
                    // The notification is posted and the counter raised only for a download that
                    // is started, whose result lowers the counter again.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    File cacheDir = new File(currentCache.getDirectory());
                    // Creates the cache directory and any parents before the downloader writes
                    // into it.
                    cacheDir.mkdirs();
                    // The new name is recorded on the item before TO_PATH is read back from the
                    // map for the intent.
                    String downloadFilename = currentCache.createFilename(fromUri);
                    currentCache.setFilename(fromUri, downloadFilename);
                    Intent intent = new Intent(
                            AudioCacheService.this,
                            FileDownloader.class);
                    intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.TO_PATH", currentCache.getPath(fromUri));
                    intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.AUTOPLAY", autoplay);
                    // Receivers compare this name with currentFilename to tell whether a result
                    // still belongs to the current cache or must go to AudioCacheUpdater.
                    intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader always receives OVERWRITE false, whatever was passed; the
                    // overwrite argument only decides whether the cache-hit check above is
                    // skipped.
                    intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.OVERWRITE", false);
                    ArrayList<String> MIMETypes = new ArrayList<>();
                    MIMETypes.add("text/html");
                    intent.putStringArrayListExtra("com.dravotra.djopusapakahitucinta.offline.extra.UNACCEPTABLE_MIME_TYPES",
                            MIMETypes);
                    startService(intent);
                    // Marking the URL pending makes a repeated request return true at the top, and
                    // lets the receivers lower the counter when the result comes in.
                    addPendingUrl(fromUri);
                }
            }
        } return success;
    }

    @Override
    public final String getCacheDirectory() {
        // After onDestroy clears the current cache this returns "" instead of a directory.
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    @Override
    public final void cancelDownload(String url) {
        // Only QUEUED or DOWNLOADING items get a cancel request. Nothing changes here; status,
        // pending set and counter change only when a receiver gets a result.
        if (currentCache != null && url != null && url.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.dravotra.djopusapakahitucinta.offline.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI", url);
                intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * cacheName is the item key, as passed to startDownload. The method returns true whenever the
     * item exists, even when no deletion follows or the asynchronous deletion later fails, and
     * false otherwise.
     */
    @Override
    public final boolean deleteCache(String cacheName) {
        if (currentCache != null
                && cacheName != null
                && cacheName.length() > 0
                && currentCache.contains(cacheName)) {
            final String filename = currentCache.getPath(cacheName);
            // Kept in a local so the completion callback works on this map even if another cache
            // has become current by then.
            final AudioCacheMap cache = currentCache;
            if (filename != null && filename.length() > 0) {
                final File downloadedFile = new File(filename);
                if (downloadedFile.exists()) {
                    // Deletion runs asynchronously. The status update and the broadcast happen in
                    // onComplete, against the map that held the entry, which outlives the service.
                    new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                cache.setDownloaded(cacheName, false);
                                cache.setStatus(cacheName, CacheItem.CacheStatus.READY);
                                broadcastDeleted(cacheName, filename);
                            } else {
                                broadcastErrorMessage(cacheName, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    }).execute(filename);
                } else {
                    // When the file is already gone, the item is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setDownloaded(cacheName, false);
                    currentCache.setStatus(cacheName, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() when there is no current cache.
     */
    @Override
    public final CacheItem getCacheItem(String cacheName) {
        if (currentCache != null)
            return currentCache.getItem(cacheName);
        return CacheItem.empty();
    }

    /**
     * Answers false when there is no current cache.
     */
    @Override
    public final boolean isCached(String cacheName) {
        if (currentCache != null)
            return currentCache.isCached(cacheName);
        else
            return false;
    }

    /**
     * Answers false when there is no current cache.
     */
    @Override
    public final boolean containsItem(String cacheName) {
        if (currentCache != null)
            return currentCache.contains(cacheName);
        else
            return false;
    }

    /**
     * Returns "" when there is no current cache.
     */
    @Override
    public final String getCachePath(String cacheName) {
        if (currentCache != null)
            return currentCache.getPath(cacheName);
        return "";
    }

    /**
     * Maps a filename back to its item key in the current cache, or "" when there is no current
     * cache.
     */
    @Override
    public final String getCacheName(String filename) {
        if (currentCache != null)
            return currentCache.getName(filename);
        return "";
    }

    @Override
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                // Names that a merge-and-delete load has marked not found are never requested
                // again; no method here clears the flag.
                SharedPreferences statusPrefs = getSharedPreferences(TAG,
                        MODE_PRIVATE);
                if (statusPrefs != null) {
                    notFound = statusPrefs
                            .getBoolean("notfound_" + filename, false);
                }
            }
            // The current file is never merged into itself. MERGE_AND_DELETE tells the loader
            // receiver to merge the result into the current cache, delete the file and mark the
            // name.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME", filename);
                intent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final void setStatus(String fileUrl, CacheItem.CacheStatus status) {
        // Ignored when there is no current cache.
        if (currentCache != null)
            currentCache.setStatus(fileUrl, status);
    }

    @Override
    public final void setProgress(String fileUrl, int progress) {
        // Ignored when there is no current cache.
        if (currentCache != null)
            currentCache.setProgress(fileUrl, progress);
    }

    @Override
    public final void setProgressWithStatus(String fileUrl, int progress, CacheItem.CacheStatus status) {
        // Sets progress and status in one call on the current cache; ignored when there is none.
        if (currentCache != null)
            currentCache.setProgress(fileUrl, progress, status);
    }

    @Override
    public final void setDownloaded(String fileUrl, boolean downloaded) {
        // Ignored when there is no current cache.
        if (currentCache != null) {
            currentCache.setDownloaded(fileUrl, downloaded);
        }
    }


    /**
     * Also names the private preferences file that holds the notfound flags.
     */
    private static final String TAG = AudioCacheService.class.getSimpleName();

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Tracks the download status of the cache items and keeps the
         * progress notification up to date.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each result names the cache that was current when its download started.
            final String intentActionName = intent.getAction();
            final String filename = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.AUDIO_CACHE_FILENAME");
            // A result counts as current when that name still matches. Otherwise it is applied to
            // the current cache only when the URL is cached there.
            final boolean isCurrentInstance = filename != null
                    && filename.equals(currentFilename);
            // DOWNLOADING re-adds the URL to the pending set, which is a no-op if present, and
            // repeats the event under the AudioCache action with the URL and target path.
            if ("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.DOWNLOADING".equals(intentActionName)) {
                String fileUrl = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0
                        && (isCurrentInstance
                        || currentCache.isCached(fileUrl))) {

                    final String downloadPath = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.TO_PATH");
                    currentCache.setStatus(fileUrl, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingUrl(fileUrl);
                    Intent startDownloadIntent =
                            new Intent();
                    startDownloadIntent.setAction("com.dravotra.djopusapakahitucinta.offline.AudioCache.broadcast.DOWNLOADING");
                    startDownloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    startDownloadIntent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI", fileUrl);
                    startDownloadIntent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.TO_PATH", downloadPath);
                    localBroadcast.sendBroadcast(startDownloadIntent);
                }
            }

            // DOWNLOADED and DOWNLOADING are separate ifs, but an intent carries one action, so at
            // most one of them runs.
            if ("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.DOWNLOADED".equals(intentActionName)) {
                String fileUrl = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0
                        && (isCurrentInstance
                        || currentCache.isCached(fileUrl))) {
                    final String downloadPath = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.TO_PATH");
                    // Marks the item downloaded and then DOWNLOADED. A CanceledException from the
                    // autoplay intent is swallowed, so a cancelled PendingIntent only means
                    // nothing plays.
                    currentCache.setDownloaded(fileUrl, true);
                    currentCache.setStatus(fileUrl, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.dravotra.djopusapakahitucinta.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravotra.djopusapakahitucinta.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* */
                            }
                        }
                    }
                    // wasPending is read before the URL is removed, since the removal would make
                    // isPending false.
                    final boolean wasPending = isCurrentInstance || isPending(fileUrl);
                    if (pendingUrls != null) {
                        pendingUrls.remove(fileUrl);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(fileUrl, downloadPath);
                    // The counter drops only for downloads of the current cache or ones still
                    // pending. For example, two started downloads give 2; the first result gives 1
                    // and the notification stays, while the second gives 0, triggers a save if
                    // changed, and removes the notification.
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A result for a cache that is no longer current goes to AudioCacheUpdater, which
                // writes it into that named cache. This can happen in addition to the update above
                // when the current cache also holds the URL.
                if (!isCurrentInstance) {
                    final String downloadPath = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.TO_PATH");
                    if (filename != null && filename.length() > 0)
                        if (fileUrl != null && fileUrl.length() > 0)
                            if (downloadPath != null && downloadPath.length() > 0) {
                                Intent updaterIntent = new Intent(
                                        "com.dravotra.djopusapakahitucinta.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class);

                                if (intent != null) {
                                    // All extras of the downloader's intent are copied, AUTOPLAY
                                    // and AUTOPLAY_INTENT among them. KEY, PATH and
                                    // AUDIO_CACHE_FILENAME are then set explicitly.
                                    updaterIntent.putExtras(intent.getExtras());
                                }

                                updaterIntent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.AUDIO_CACHE_FILENAME", filename);
                                updaterIntent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.KEY", fileUrl);
                                updaterIntent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.PATH", downloadPath);
                                ContextCompat.startForegroundService(
                                        AudioCacheService.this,
                                        updaterIntent);
                            }
                }
            } else if ("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.PROGRESS".equals(intentActionName)) {
                String fileUrl = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0
                        && (isCurrentInstance
                        || currentCache.isCached(fileUrl))) {
                    // Missing byte counts default to 0. The longs are cast to int for setProgress,
                    // so values above Integer.MAX_VALUE do not survive the cast.
                    long progress = intent.getLongExtra("com.dravotra.djopusapakahitucinta.offline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dravotra.djopusapakahitucinta.offline.extra.TOTAL_BYTES", 0);
                    String file = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.TO_PATH");
                    int separatorIndex;
                    if (file == null) {
                        file = "";
                    } else {
                        // Only the last path element is shown; for example
                        // "/files/cache/track.mp3" gives "track.mp3". A backslash is tried only
                        // when no slash is found, and a path with neither is shown whole.
                        separatorIndex = file.lastIndexOf('/');
                        if (separatorIndex < 0) separatorIndex = file.lastIndexOf('\\');
                        if (separatorIndex >= 0) {
                            file = file.substring(separatorIndex + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Notifying with the foreground id updates the download notification in place.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            } else if ("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.CANCELLED".equals(intentActionName)) {
                String fileUrl = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0
                        && (isCurrentInstance
                        || currentCache.isCached(fileUrl))) {
                    // Sets CANCELLED and then lowers the counter the same way DOWNLOADED does, but
                    // sends no AudioCache broadcast of its own.
                    currentCache.setStatus(fileUrl, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentInstance || isPending(fileUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dravotra.djopusapakahitucinta.offline.FileDownloader.broadcast.ERROR".equals(intentActionName)) {
                final String fileUrl = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        (isCurrentInstance || currentCache.isCached(fileUrl))) {
                    // Sets ERROR and sends the downloader's message when it has one, or a generic
                    // ERROR otherwise. Pending bookkeeping then matches the other final results.
                    currentCache.setStatus(fileUrl, CacheItem.CacheStatus.ERROR);
                    final String errorMessage = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fileUrl, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentInstance || isPending(fileUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {

        /**
         * Results are matched against savingFilename, so a save superseded by a request for
         * another name is ignored when it reports back.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentActionName = intent.getAction();
            if ("com.dravotra.djopusapakahitucinta.offline.AudioCacheSaver.broadcast.SAVED".equals(intentActionName)) {
                String filename = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME");
                if (filename != null) {
                    // lastSavedTime moves only on a confirmed save for the tracked name; cancelled
                    // and failed saves leave the changes counted as unsaved.
                    if (filename.equals(savingFilename)) {
                        // Records the time of the request, not of the confirmation, since a change
                        // made meanwhile may be missing from the file. hasUnsavedChanges compares
                        // status changes against this value.
                        lastSavedTime = saveRequestTime;
                        Intent savedBroadcastIntent = new Intent();
                        savedBroadcastIntent.setAction("com.dravotra.djopusapakahitucinta.offline.AudioCache.broadcast.SAVED");
                        savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedBroadcastIntent.putExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME", filename);
                        localBroadcast.sendBroadcast(savedBroadcastIntent);
                        savingFilename = "";
                        // A load that waited for this save starts now. The CANCELLED and ERROR
                        // branches below do the same, so the load runs whatever the save's
                        // outcome.
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.dravotra.djopusapakahitucinta.offline.AudioCacheSaver.broadcast.CANCELLED".equals(intentActionName)) {
                String filename = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dravotra.djopusapakahitucinta.offline.AudioCacheSaver.broadcast.ERROR".equals(intentActionName)) {
                String filename = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles the results of the AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        /**
         * With MERGE_AND_DELETE the loaded cache is folded into the current one. Without it, only
         * a load of the current file is accepted.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentActionName = intent.getAction();
            if ("com.dravotra.djopusapakahitucinta.offline.AudioCacheLoader.broadcast.LOADED".equals(intentActionName)) {
                String filename = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.dravotra.djopusapakahitucinta.offline.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The merge needs the loaded map in the static registry under
                            // filename. When it is absent, nothing is merged, deleted or marked.
                            AudioCacheMap oldCache = findCache(filename);
                            if (oldCache != null) {
                                if (oldCache != null) {
                                    // Merge the current cache into the loaded one and make it current
                                    oldCache.removalListener = removalListener;
                                    oldCache.statusListener = statusCallback;
                                    // The current cache is merged into the loaded map. That map
                                    // then becomes current and is registered under
                                    // currentFilename, so the merged items keep the current name.
                                    if (oldCache != currentCache
                                            && currentCache != null) {
                                        oldCache.merge(currentCache);
                                    }
                                    currentCache = oldCache;
                                    registerCache(currentFilename, currentCache);
                                    merged = true;
                                }
                                // Deletes the merged file from the app's private file storage; the
                                // outcome of the deletion is ignored.
                                File targetFile = getFileStreamPath(filename);
                                final String targetPath = targetFile.getAbsolutePath();
                                if (targetFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                                        @Override
                                        public void onComplete(boolean success) { /* */ }
                                    }).execute(targetPath);
                                }
                                // Once merged, the name is marked not found and dropped from the
                                // registry, so mergeCache never requests it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0)
                                    if (cacheMaps != null)
                                        cacheMaps.remove(filename);
                            }
                        }
                        if (merged) {
                            // Bumping lastChangeTime makes hasUnsavedChanges true, so the next
                            // saveIfChanged writes out the merged content.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switchCache finds the map registered under this name. When it is a
                        // different object from the current cache, the current cache is merged
                        // into it before it becomes current.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.dravotra.djopusapakahitucinta.offline.AudioCacheLoader.broadcast.CANCELLED".equals(intentActionName)) {
                final String filename = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Only the load tracked in loadingFilename is reported as cancelled and
                    // cleared.
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dravotra.djopusapakahitucinta.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentActionName)) {
                String filename = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME");
                // In merge mode a missing file is just marked so mergeCache stops asking for it. A
                // normal load of the tracked name reports an error instead.
                if (intent.getBooleanExtra("com.dravotra.djopusapakahitucinta.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.dravotra.djopusapakahitucinta.offline.AudioCacheLoader.broadcast.ERROR".equals(intentActionName)) {
                String filename = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.FILENAME");
                // Errors during merge-and-delete loads are dropped silently. Only the tracked
                // normal load reports an error.
                if (!intent.getBooleanExtra("com.dravotra.djopusapakahitucinta.offline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        /**
         * These results come from AudioCacheUpdater, which received downloads for caches no longer
         * current.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentActionName = intent.getAction();
            if ("com.dravotra.djopusapakahitucinta.offline.AudioCacheUpdater.broadcast.SAVED".equals(intentActionName)) {
                String fileUrl = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.KEY");
                if (fileUrl != null && fileUrl.length() > 0) {
                    String filePath = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.PATH");
                    // The same autoplay handling as in FileDownloaderReceiver runs here, since the
                    // updater result stands in for the DOWNLOADED event.
                    if (intent.getBooleanExtra("com.dravotra.djopusapakahitucinta.offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.dravotra.djopusapakahitucinta.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* */
                            }
                        }
                    }
                    // Only a URL still pending lowers the counter. A URL already cleared, for
                    // example by the DOWNLOADED branch above, is just broadcast, so one download
                    // never lowers the counter twice.
                    if (isPending(fileUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fileUrl, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fileUrl, filePath);
                    }
                }
            } else if ("com.dravotra.djopusapakahitucinta.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(intentActionName)) {
                // A cancelled update only clears the pending URL and lowers the counter; no
                // broadcast is sent and the item status is not touched.
                String fileUrl = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.KEY");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (isPending(fileUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dravotra.djopusapakahitucinta.offline.AudioCacheUpdater.broadcast.ERROR".equals(intentActionName)) {
                // A failed update is handled like a cancelled one: the pending URL is cleared and
                // the counter lowered, with no error broadcast.
                String fileUrl = intent.getStringExtra("com.dravotra.djopusapakahitucinta.offline.extra.KEY");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (isPending(fileUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fileUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
