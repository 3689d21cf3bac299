/*
 * Player screen bound to its own playlist manager and resource arrays. It reads and writes the
 * playlist through the manager's getCurrentPlaylist and setCurrentPlaylist, and the manager builds
 * its load intents. The four factory overrides pass this activity into new callback objects. The
 * download and info listeners and the no-info runnable also receive the AudioItem, and the error
 * runnable receives only the activity.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.content.Intent;

/**
 * Player screen 5: lists and plays the playlist of Audioplayer_1598381833_3a6932a23e_PlaylistManager.
 */
public class Audioplayer_1598381833_3a6932a23e extends AudioplayerActivity {

    public Audioplayer_1598381833_3a6932a23e() {
        // The superclass receives the manager class, its prefix, EXTRA_PREFIX and this screen's
        // files, titles, descriptions and types arrays.
        super(Audioplayer_1598381833_3a6932a23e_PlaylistManager.class,
                Audioplayer_1598381833_3a6932a23e_PlaylistManager.getActionPrefix(), EXTRA_PREFIX,
                R.array.Audioplayer_1598381833_3a6932a23e_files, R.array.Audioplayer_1598381833_3a6932a23e_titles,
                R.array.Audioplayer_1598381833_3a6932a23e_descriptions, R.array.Audioplayer_1598381833_3a6932a23e_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598381833_3a6932a23e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1598381833_3a6932a23e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1598381833_3a6932a23e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A fresh listener per call ties each download to the item given here.
     */
    @Override
    TrackDownloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1598381833_3a6932a23e_DownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1598381833_3a6932a23e_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1598381833_3a6932a23e_NoTrackInfo(this, item);
    }

    /**
     * No item is passed, so this error callback cannot refer to a particular track.
     */
    @Override
    Runnable createTrackInfoError() {
        return new Audioplayer_1598381833_3a6932a23e_TrackInfoError(this);
    }
}
