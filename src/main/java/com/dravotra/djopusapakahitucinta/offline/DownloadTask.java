package com.dravotra.djopusapakahitucinta.offline;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: to be written (issue 4).
public class DownloadTask {

    public interface DownloadListener {
        void setTotalBytes(long totalBytes);
        int getProgressStep();
        boolean onProgress(long downloadedBytes);
    }

    public static void download(String from, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        throw new UnsupportedOperationException();
    }
}
