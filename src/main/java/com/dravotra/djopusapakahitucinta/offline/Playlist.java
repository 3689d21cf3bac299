package com.dravotra.djopusapakahitucinta.offline;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be written (issue 3).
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
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static class PlaylistFileStore {

        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        public long timestamp;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
        }

        public void load(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException();
        }

        public Playlist readPlaylist(Context context) throws IOException {
            throw new UnsupportedOperationException();
        }

        public void save(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException();
        }

        public boolean isCancelled() { return state == FileState.CANCELLED; }
        public boolean hasFailed() { return state == FileState.FAILED; }
        public boolean isPending() { return state == FileState.PENDING; }
        public boolean isRunning() { return state == FileState.RUNNING; }
    }

    public static class PlaylistExpander extends Playlist {

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            throw new UnsupportedOperationException();
        }

        public Playlist getPlaylist() {
            throw new UnsupportedOperationException();
        }

        public void cancel() { }
        public boolean isCancelled() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }
}
