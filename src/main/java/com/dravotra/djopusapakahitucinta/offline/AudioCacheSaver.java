package com.dravotra.djopusapakahitucinta.offline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (issue 4).
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
