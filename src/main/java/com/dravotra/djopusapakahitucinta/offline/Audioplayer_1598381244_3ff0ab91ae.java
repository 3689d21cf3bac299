/*
 * Player screen tied to its own playlist manager and resource arrays. It reads and writes the
 * playlist through the manager's getCurrentPlaylist and setCurrentPlaylist. The four factory
 * overrides pair this activity with a fresh callback object. For one AudioItem these are a
 * download listener, an info listener and a no-info runnable, and there is also an error runnable
 * with no item. Those callbacks write into the activity's fields and call its static helpers.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.content.Intent;

/**
 * Player screen 3: lists and plays the playlist of Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.
 */
public class Audioplayer_1598381244_3ff0ab91ae extends AudioplayerActivity {

    public Audioplayer_1598381244_3ff0ab91ae() {
        // The arguments go to the superclass in the same order as on the other screens: manager
        // class, action prefix, extra prefix, then the files, titles, descriptions and types
        // arrays.
        super(Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.class,
                Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.getActionPrefix(), EXTRA_PREFIX,
                R.array.Audioplayer_1598381244_3ff0ab91ae_files, R.array.Audioplayer_1598381244_3ff0ab91ae_titles,
                R.array.Audioplayer_1598381244_3ff0ab91ae_descriptions, R.array.Audioplayer_1598381244_3ff0ab91ae_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1598381244_3ff0ab91ae_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A new listener per call keeps each download tied to the item passed here.
     */
    @Override
    TrackDownloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1598381244_3ff0ab91ae_DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1598381244_3ff0ab91ae_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1598381244_3ff0ab91ae_NoTrackInfo(this, item);
    }

    /**
     * Takes no item, because the error path only dismisses dialog 3 and shows a toast.
     */
    @Override
    Runnable createTrackInfoError() {
        return new Audioplayer_1598381244_3ff0ab91ae_TrackInfoError(this);
    }
}
