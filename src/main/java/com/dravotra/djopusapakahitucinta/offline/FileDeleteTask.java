/*
 * Deletes any number of paths in doInBackground, then reports in onPostExecute whether every
 * deletion succeeded. With no paths it reports true.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener, on the main thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteTaskListener {
        void onComplete(boolean success);
    }

    private final DeleteTaskListener listener;

    public FileDeleteTask(DeleteTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after one fails.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null listener is allowed and simply hears nothing.
        if (listener != null) {
            listener.onComplete(deleted);
        }
    }
}
