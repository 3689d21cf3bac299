/*
 * Models a playlist and two helpers that move it between forms. PlaylistFileStore turns a Playlist
 * into a private JSON file and back, and tracks a state that another thread may set to CANCELLED.
 * PlaylistExpander is itself a Playlist: it fills its tracks from four parallel string arrays and
 * then hands out a plain copy. Both helpers check for cancellation before work and between steps,
 * and set FINISHED only if they are not cancelled at that moment.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and descriptive fields, and its tracks. The PlaylistManagers keep it
 * in a file of the app's files directory through a PlaylistFileStore, and fill its tracks from a
 * screen's string arrays through a PlaylistExpander.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String author;
    public String image;
    public String info;
    public String category;
    public String updated;
    public String descriptionFile;
    public String hash;
    public int trackCount;
    /**
     * The list itself never changes, only its contents: load and expand add to it. trackCount is
     * stored separately, and nothing checks that it equals tracks.size().
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file (no-arg constructor, then load and readPlaylist) or writes one (the
     * playlist constructor, then save). The file is a JSON object holding the time it was written,
     * the playlist's fields and its tracks. The managers set the state to CANCELLED from another
     * thread; a cancelled store does no more work.
     */
    public static class PlaylistFileStore {

        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Declared volatile so that a CANCELLED written by another thread is seen by the next
         * isCancelled check here.
         */
        public volatile FileState state = FileState.PENDING;
        /** The time the file was written, in milliseconds since the epoch. */
        public long timestamp;
        /** The playlist read by load, or the one to save. */
        private Playlist playlist;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its time. A missing file throws FileNotFoundException; a file that
         * is no playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A store that is already cancelled does nothing and keeps its previous playlist and
            // timestamp.
            if (isCancelled()) return;
            state = FileState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The read happens before the cancel check, so one more chunk may be read after a
                // cancel. The return below then skips parsing.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            if (isCancelled()) return;
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Missing keys read back as null through the null fallback, and a missing
                // trackCount reads as 0.
                Playlist read = new Playlist(json.optString("id", null), json.optString("title", null));
                read.description = json.optString("description", null);
                read.author = json.optString("author", null);
                read.image = json.optString("image", null);
                read.info = json.optString("info", null);
                read.category = json.optString("category", null);
                read.updated = json.optString("updated", null);
                read.descriptionFile = json.optString("descriptionFile", null);
                read.hash = json.optString("hash", null);
                read.trackCount = json.optInt("trackCount");
                // "tracks" and "timestamp" are required: if either is absent, getJSONArray or
                // getLong throws, and the catch leaves the state FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("path", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                // timestamp and playlist change only after everything else has parsed, so a failed
                // parse leaves the values from an earlier load.
                timestamp = json.getLong("timestamp");
                playlist = read;
                if (!isCancelled()) state = FileState.FINISHED;
            } catch (JSONException e) {
                // The JSONException is not rethrown, so FAILED is its only sign. readPlaylist then
                // throws unless an earlier load succeeded.
                state = FileState.FAILED;
            }
        }

        /** Returns the playlist, with its tracks, that load has read. */
        public Playlist readPlaylist(Context context) throws IOException {
            // A no-arg store with no successful load has a null playlist. A store built with a
            // playlist returns that playlist without loading.
            if (playlist == null) throw new IOException("No playlist has been loaded");
            return playlist;
        }

        /** Writes the playlist, its tracks and the time now to the file. */
        public void save(Context context, String filename) throws IOException {
            // save needs a playlist, either one given to the constructor or one read by an earlier
            // load.
            if (isCancelled()) return;
            state = FileState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                // The time is taken before writing, so timestamp changes even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                // org.json's put removes a key whose value is null, so a null field is absent from
                // the file and reads back as null.
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("image", playlist.image).put("info", playlist.info)
                        .put("category", playlist.category).put("updated", playlist.updated)
                        .put("descriptionFile", playlist.descriptionFile).put("hash", playlist.hash)
                        .put("trackCount", playlist.trackCount).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                if (!isCancelled()) state = FileState.FINISHED;
            } catch (JSONException | IOException e) {
                state = FileState.FAILED;
                // JSON failures and write failures both leave FAILED and reach the caller as a
                // single IOException naming the file.
                throw new IOException("Unable to save playlist " + filename, e);
            }
        }

        public boolean isCancelled() { return state == FileState.CANCELLED; }
        public boolean hasFailed() { return state == FileState.FAILED; }
        public boolean isPending() { return state == FileState.PENDING; }
        public boolean isRunning() { return state == FileState.RUNNING; }
    }

    /**
     * Builds the tracks of a playlist from a screen's four string arrays, one AudioItem a row.
     * The managers copy the original playlist's fields onto it, and cancel it from another thread.
     */
    public static class PlaylistExpander extends Playlist {

        private volatile PlaylistFileStore.FileState state = PlaylistFileStore.FileState.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /** Adds one track a row, and stops at the first row that finds it cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // expand appends to tracks, so calling it twice on one expander adds the rows twice.
            if (isCancelled()) return this;
            state = PlaylistFileStore.FileState.RUNNING;
            // files sets the row count, and titles, descriptions and types need at least that many
            // entries. For example, 3 files and 2 titles throw at row 2, after rows 0 and 1 have
            // been added.
            for (int i = 0; i < files.length; i++) {
                // A cancel part-way through returns with the rows added so far and leaves the
                // state CANCELLED.
                if (isCancelled()) return this;
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            if (!isCancelled()) state = PlaylistFileStore.FileState.FINISHED;
            return this;
        }

        /** Returns a plain Playlist with this one's fields and tracks. */
        public Playlist getPlaylist() {
            // The copy gets its own track list holding the same AudioItem objects, so later
            // expansion of this expander does not change it.
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.info = info;
            playlist.category = category;
            playlist.updated = updated;
            playlist.descriptionFile = descriptionFile;
            playlist.hash = hash;
            playlist.trackCount = trackCount;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() { state = PlaylistFileStore.FileState.CANCELLED; }
        public boolean isCancelled() { return state == PlaylistFileStore.FileState.CANCELLED; }
        public boolean isPending() { return state == PlaylistFileStore.FileState.PENDING; }
        public boolean isRunning() { return state == PlaylistFileStore.FileState.RUNNING; }
    }
}
