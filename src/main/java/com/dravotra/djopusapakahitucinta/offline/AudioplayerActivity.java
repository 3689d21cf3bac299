package com.dravotra.djopusapakahitucinta.offline;

import android.app.Activity;

// SKELETON: to be written (issue 5): the screen class that the five player screens share.
public class AudioplayerActivity extends Activity {

    String lastDownloadError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoYear;
    String infoComment;
    String infoPath;
    String infoDescription;
    boolean trackInfoReady;

    static void handleDownloadedTrack(AudioplayerActivity screen, AudioItem item, Track track) {
    }

    static void finishTrackInfoRequest(AudioplayerActivity screen) {
    }

    static void updateTrackInfo(AudioplayerActivity screen) {
    }

    static void prepareTrackInfoDialog(AudioplayerActivity screen) {
    }
}
