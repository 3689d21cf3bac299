/*
 * Gives the shared AudioplayerActivity one playlist manager and one set of string-array resources.
 * The constructor passes the manager class, its action prefix, EXTRA_PREFIX and four resource
 * arrays to the superclass. The three overrides send load intents and playlist reads and writes
 * through the manager's static methods. This screen overrides only those playlist hooks and none
 * of the callback factories.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.content.Intent;

/**
 * Player screen 1: lists and plays the playlist of Audioplayer_1598380627_68dd025ff3_PlaylistManager.
 */
public class Audioplayer_1598380627_68dd025ff3 extends AudioplayerActivity {

    public Audioplayer_1598380627_68dd025ff3() {
        // The four arrays are files, titles, descriptions and types, passed in that order.
        super(Audioplayer_1598380627_68dd025ff3_PlaylistManager.class,
                Audioplayer_1598380627_68dd025ff3_PlaylistManager.getActionPrefix(), EXTRA_PREFIX,
                R.array.Audioplayer_1598380627_68dd025ff3_files, R.array.Audioplayer_1598380627_68dd025ff3_titles,
                R.array.Audioplayer_1598380627_68dd025ff3_descriptions, R.array.Audioplayer_1598380627_68dd025ff3_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598380627_68dd025ff3_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1598380627_68dd025ff3_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1598380627_68dd025ff3_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
