/*
 * Player screen bound to its own playlist manager and resource arrays, like the other screens,
 * plus four factory overrides that build callback objects. Each factory passes this activity, and
 * for item-specific callbacks the AudioItem, into a small final class. That class writes results
 * back into the activity's fields and calls its static helpers. Download results go through the
 * download listener. A track-info lookup ends in the info listener, the no-info runnable or the
 * error runnable.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.content.Intent;

/**
 * Player screen 2: lists and plays the playlist of Audioplayer_1598380821_432099b11c_PlaylistManager.
 */
public class Audioplayer_1598380821_432099b11c extends AudioplayerActivity {

    public Audioplayer_1598380821_432099b11c() {
        // The action prefix comes from actionPrefix() here, where the sibling screens call
        // getActionPrefix().
        super(Audioplayer_1598380821_432099b11c_PlaylistManager.class,
                Audioplayer_1598380821_432099b11c_PlaylistManager.actionPrefix(), EXTRA_PREFIX,
                R.array.Audioplayer_1598380821_432099b11c_files, R.array.Audioplayer_1598380821_432099b11c_titles,
                R.array.Audioplayer_1598380821_432099b11c_descriptions, R.array.Audioplayer_1598380821_432099b11c_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598380821_432099b11c_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1598380821_432099b11c_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1598380821_432099b11c_PlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * Each call makes a new listener, so each download reports against the item passed here.
     */
    @Override
    TrackDownloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1598380821_432099b11c_DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1598380821_432099b11c_TrackInfoListener(this, item);
    }

    /**
     * Supplies the fallback used when no track info exists. createTrackInfoError below takes no
     * item, because its runnable only dismisses a dialog and shows a toast.
     */
    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1598380821_432099b11c_NoTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audioplayer_1598380821_432099b11c_TrackInfoError(this);
    }
}
