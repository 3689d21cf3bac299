package com.dravotra.djopusapakahitucinta.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 5; the hooks for issue 3).
public class AudioService extends Service {

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
