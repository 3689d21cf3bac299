package com.dravotra.djopusapakahitucinta.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies the body of a web address into a file over HttpURLConnection, on the calling thread.
 */
public class DownloadTask {

    /**
     * Told the size of the download and its progress; it can stop the download.
     */
    public interface DownloadListener {
        /**
         * The response's content length, or 0 when the server gives none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Bytes between two calls of onProgress. Asked once, after setTotalBytes.
         */
        int getProgressStep();

        /**
         * Called every getProgressStep() bytes and once at the end.
         *
         * @return true to stop the download
         */
        boolean onProgress(long downloadedBytes);
    }

    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Downloads the address into the file. A stopped or failed download deletes what it wrote of
     * the file, so that no partial file is taken for a finished one.
     *
     * @param acceptHeader          sent as the Accept header, if not null
     * @param unacceptableMimeTypes MIME types (Content-Type without parameters) that are refused,
     *                              or null
     * @throws IOException for an HTTP error status, a refused MIME type, or a failed transfer
     */
    public static void download(String from, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        boolean opened = false;
        boolean complete = false;
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            final String mimeType = getMimeType(connection.getContentType());
            if (unacceptableMimeTypes != null) {
                for (String refused : unacceptableMimeTypes) {
                    if (refused != null && refused.trim().equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + from);
                    }
                }
            }

            listener.setTotalBytes(getContentLength(connection));
            final long step = Math.max(1, listener.getProgressStep());

            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(toFile);
                opened = true;
                try {
                    final byte[] buffer = new byte[8192];
                    long downloaded = 0;
                    long reported = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        downloaded += count;
                        if (downloaded - reported >= step) {
                            reported = downloaded;
                            if (listener.onProgress(downloaded)) {
                                return;
                            }
                        }
                    }
                    out.flush();
                    complete = !listener.onProgress(downloaded);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
            if (opened && !complete) {
                toFile.delete();
            }
        }
    }

    /**
     * "text/html; charset=utf-8" gives "text/html"; null gives "".
     */
    private static String getMimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        final int end = contentType.indexOf(';');
        return (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.US);
    }

    /**
     * The Content-Length header as a long (getContentLength stops at 2 GiB), or 0 when missing.
     */
    private static long getContentLength(HttpURLConnection connection) {
        final String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                return Math.max(0, Long.parseLong(length.trim()));
            } catch (NumberFormatException e) {
                // Treated as unknown.
            }
        }
        return 0;
    }
}
