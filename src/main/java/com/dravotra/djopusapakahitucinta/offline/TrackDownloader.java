/*
 * Keeps a map from web address to listener for every download still waiting for an answer.
 * download adds the listener and starts the download if the service is bound; otherwise
 * onServiceConnected starts every waiting address once the binding arrives. The cache's local
 * broadcasts then take listeners back out of the map. DOWNLOADED and ALREADY_IN_CACHE both answer
 * with the file, while ERROR answers every waiting address whose cache entry is in ERROR.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a screen's web tracks through AudioCacheService, which stays bound, with the screen's
 * cache file selected, until close. Each download's listener hears onDownloaded with the local
 * file, or onError with code -1 (the download failed; the cache's message) or -3 (the download
 * could not start: no network).
 */
public class TrackDownloader {

    public interface DownloadListener {
        void onDownloaded(Track track);
        void onError(String message, int code);
    }

    private static final String BROADCAST = "com.dravotra.djopusapakahitucinta.offline.AudioCache.broadcast.";
    private static final String EXTRA = "com.dravotra.djopusapakahitucinta.offline.extra.";

    private final Context context;
    private final String cacheFilename;
    /** The downloads not answered yet, by web address. */
    private final Map<String, DownloadListener> listeners = new HashMap<>();
    private AudioCacheController cache;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheController>) binder).getService();
            cache.selectCache(cacheFilename);
            // The keys are copied first because start can remove an entry during the loop.
            for (String url : new ArrayList<>(listeners.keySet())) start(url);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once the service is disconnected, new downloads wait in listeners until it connects
            // again.
            cache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST + "ERROR").equals(intent.getAction())) {
                // Not every error of the cache names the address, but the failed entry is in ERROR.
                for (String url : new ArrayList<>(listeners.keySet())) {
                    // With no service bound, no entry's state can be checked, so the error goes to
                    // no one.
                    if (cache != null && cache.getCacheItem(url).status == CacheItem.CacheStatus.ERROR) {
                        listeners.remove(url).onError(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -1);
                    }
                }
            } else {
                // An address nobody here is waiting for, or one already answered, gives a null
                // listener and is ignored.
                String url = intent.getStringExtra(EXTRA + "FROM_URI");
                DownloadListener listener = listeners.remove(url);
                if (listener != null) listener.onDownloaded(new Track(url, intent.getStringExtra(EXTRA + "TO_PATH")));
            }
        }
    };

    public TrackDownloader(Context context, String cacheFilename) {
        this.context = context;
        this.cacheFilename = cacheFilename;
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before binding, so it is already listening when the first
        // download starts.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /** Downloads the web track of the item; the listener hears the outcome on the main thread. */
    public void download(AudioItem item, DownloadListener listener) {
        // The map is keyed by path, so requesting the same address twice keeps only the second
        // listener, and only that one hears the outcome.
        listeners.put(item.path, listener);
        if (cache != null) start(item.path);
    }

    private void start(String url) {
        if (!cache.download(url)) {
            // The listener is removed before it is told, so it hears at most one outcome for this
            // request.
            listeners.remove(url).onError(context.getString(R.string.unable_to_start_download), -3);
        }
    }

    /** Drops the unanswered downloads' listeners and lets the service go. */
    public void close() {
        // After close, listeners that were still waiting are never called.
        listeners.clear();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
    }
}
