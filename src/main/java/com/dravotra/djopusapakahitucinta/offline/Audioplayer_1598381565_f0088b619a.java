/*
 * Player screen whose playlist is read and written through its manager's getSharedPlaylist and
 * setSharedPlaylist, and whose load intents the manager also builds. The constructor hands the
 * manager class, the action prefix, an extra prefix and four string-array resources to
 * AudioplayerActivity. The factory overrides give each download and each track-info lookup its own
 * callback object bound to this activity. Here the info callbacks fill year and description fields
 * instead of genre and path.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.content.Intent;

/**
 * Player screen 4: lists and plays the playlist of Audioplayer_1598381565_f0088b619a_PlaylistManager.
 */
public class Audioplayer_1598381565_f0088b619a extends AudioplayerActivity {

    public Audioplayer_1598381565_f0088b619a() {
        // The extra prefix is a string literal here, not the EXTRA_PREFIX constant the other
        // screens pass.
        super(Audioplayer_1598381565_f0088b619a_PlaylistManager.class,
                Audioplayer_1598381565_f0088b619a_PlaylistManager.getActionPrefix(), "com.exampledev.djopusapakahitucinta.offline.PlaylistManager.extra.",
                R.array.Audioplayer_1598381565_f0088b619a_files, R.array.Audioplayer_1598381565_f0088b619a_titles,
                R.array.Audioplayer_1598381565_f0088b619a_descriptions, R.array.Audioplayer_1598381565_f0088b619a_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598381565_f0088b619a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1598381565_f0088b619a_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1598381565_f0088b619a_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    TrackDownloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1598381565_f0088b619a_DownloadListener(this, item);
    }

    /**
     * Each lookup gets a new listener carrying the item whose title and description it will show.
     */
    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1598381565_f0088b619a_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1598381565_f0088b619a_NoTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audioplayer_1598381565_f0088b619a_TrackInfoError(this);
    }
}
