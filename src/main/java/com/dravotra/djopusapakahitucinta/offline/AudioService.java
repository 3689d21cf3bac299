/*
 * Plays one playlist at a time as a started service. Screens and PlaylistManagers store playlists
 * in a static map by id, and play sends only the id and track index, so onStartCommand fetches the
 * newest copy from that map. A new MediaPlayer is made for each track, prepared asynchronously and
 * started when ready. On completion the next index plays, and the service stops itself after the
 * last track or on an I/O error.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist with a MediaPlayer: an asset track from the app's assets, a file
 * track from its path and a web track from its address. A track plays until its end, and then the
 * next track of the playlist plays; asking again for the track that is playing stops it.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.dravotra.djopusapakahitucinta.offline.AudioService.action.PLAY";
    static final String EXTRA_PLAYLIST_ID = "com.dravotra.djopusapakahitucinta.offline.AudioService.extra.PLAYLIST_ID";
    static final String EXTRA_TRACK = "com.dravotra.djopusapakahitucinta.offline.AudioService.extra.TRACK";

    /**
     * The newest copy of each playlist, by id. The PlaylistManagers record what they load and
     * expand (from their worker threads), and a screen records the copy it hands over to play.
     */
    private static final Map<String, Playlist> playlists = Collections.synchronizedMap(new HashMap<String, Playlist>());

    /** The playlist being played, and the index of its track in the player. */
    Playlist playlist;
    /**
     * Set before the new player is prepared and read by the completion listener to pick the next
     * index.
     */
    int track;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }

    /**
     * Hands the screen's playlist over and plays its track, or stops it when it is the one playing.
     */
    static void play(Context context, Playlist playlist, int track) {
        playlists.put(playlist.id, playlist);
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(EXTRA_TRACK, track));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int requested = intent.getIntExtra(EXTRA_TRACK, 0);
            // The same track of the same playlist while a player exists acts as a toggle and stops
            // playback; any other request replaces what is playing. playlist can be null only
            // while player is null, and the player check comes first.
            if (player != null && requested == track && TextUtils.equals(id, playlist.id)) {
                stop();
            } else {
                // An unknown id gives null, and play then stops the service.
                playlist = playlists.get(id);
                play(requested);
            }
        }
        // If the process is killed, the service is not restarted, so playback simply ends.
        return START_NOT_STICKY;
    }

    /** Plays the playlist's track at the index; past the last track, the service stops. */
    private void play(int index) {
        // The previous player is released first, so only one MediaPlayer exists at a time.
        release();
        // An index equal to the size is the normal end of the list. For example, with 3 tracks,
        // completion of index 2 calls play(3) and the service stops.
        if (playlist == null || index >= playlist.tracks.size()) {
            stopSelf();
            return;
        }
        track = index;
        AudioItem item = playlist.tracks.get(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starting here is required because prepareAsync returns before the source is
                // ready.
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Runs on the main thread, like onStartCommand, so reading track here needs no
                // locking.
                play(track + 1);
            }
        });
        try {
            if (AudioItem.TYPE_ASSET.equals(item.type)) {
                // An asset is opened by descriptor with offset and length because it may sit
                // inside the package file. The descriptor may be closed once setDataSource
                // returns.
                AssetFileDescriptor descriptor = getAssets().openFd(item.path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                // Device paths and web addresses both go through the string overload.
                player.setDataSource(item.path);
            }
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A source that cannot be opened stops the whole service rather than skipping to the
            // next track.
            stop();
        }
    }

    private void stop() {
        release();
        stopSelf();
    }

    private void release() {
        // The null check makes repeated calls harmless, since play, stop and onDestroy all call
        // this.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only by startService intents.
        return null;
    }
}
