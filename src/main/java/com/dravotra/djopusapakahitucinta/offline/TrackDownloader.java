package com.dravotra.djopusapakahitucinta.offline;

// SKELETON: to be written (issue 5).
public class TrackDownloader {

    public interface DownloadListener {
        void onDownloaded(Track track);
        void onError(String message, int code);
    }
}
