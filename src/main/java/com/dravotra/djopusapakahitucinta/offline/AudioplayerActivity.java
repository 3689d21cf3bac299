/*
 * Base class of the player screens. On create it registers for its manager's playlist broadcasts
 * and asks the manager to load the saved playlist file. A PLAYLIST_NOT_LOADED answer makes it
 * store an empty playlist and ask the manager to expand and save it; any other answer shows the
 * manager's current playlist in a RecyclerView. Rows start playback through AudioService, read
 * track metadata on a background thread behind a progress dialog, and download web tracks. After a
 * download the item is switched to its local file and the playlist is saved again.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;

/**
 * The player screen that the five Audioplayer screens share. Each screen names its own
 * PlaylistManager (action prefix, extra prefix, getter, setter, load intent) and its four track
 * arrays; the screen loads its playlist file through that manager, has the manager expand the
 * playlist from the arrays and save it when there is no file yet, and lists the tracks. A row
 * plays its track (AudioService), shows the track info (dialog 3 while reading, then dialog 2) and,
 * for a web track, downloads it for offline use (TrackDownloader).
 * <p>
 * The screens with their own listener classes hand them out through the create* methods; the
 * defaults here do the same for a screen without them.
 */
public abstract class AudioplayerActivity extends Activity {

    /** Extra key prefix of the PlaylistManagers that use the app's own package name. */
    static final String EXTRA_PREFIX = "com.dravotra.djopusapakahitucinta.offline.PlaylistManager.extra.";

    /**
     * Kept by the download listener for codes -1 and -3 only. download clears it before each
     * request and shows it as a toast when an error arrives.
     */
    String lastDownloadError;
    /**
     * Filled by showTrackInfo and turned into trackInfoText by updateTrackInfo; infoTitle becomes
     * the title of dialog 2.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoYear;
    String infoComment;
    String infoPath;
    String infoDescription;
    /**
     * Guards dialog 2: onCreateDialog builds it only once the info is complete, and
     * requestTrackInfo clears this before each request.
     */
    boolean trackInfoReady;

    /**
     * The receiver filter is built from actionPrefix, so as long as the prefixes differ, each
     * screen hears only its own manager's broadcasts.
     */
    final Class<?> managerClass;
    final String actionPrefix;
    final String extraPrefix;
    /**
     * Resource ids of the four track arrays, sent to the manager only when the playlist has to be
     * expanded.
     */
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int typesId;

    /** The playlist shown, as the manager's getter hands it out. */
    Playlist playlist;
    RecyclerView tracks;
    /** The item whose track info is being read; a result for any other item is dropped. */
    AudioItem trackInfoItem;
    /** The text of dialog 2, made by updateTrackInfo from the info fields. */
    String trackInfoText;
    /**
     * Created lazily on the first download and closed in onDestroy.
     */
    private TrackDownloader downloader;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no playlist file yet. LOADED and EXPANDED both mean the
            // manager's playlist is ready to show.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    /**
     * Package-private, so only screens in this package can subclass it.
     */
    AudioplayerActivity(Class<?> managerClass, String actionPrefix, String extraPrefix,
            int filesId, int titlesId, int descriptionsId, int typesId) {
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
    }

    /** The manager's LOAD intent for the given file. */
    abstract Intent createLoadIntent(String filename);

    /** The manager's static playlist. */
    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /** The answer to the item's download: keeps the message of codes -1 and -3. */
    TrackDownloader.DownloadListener createDownloadListener(final AudioItem item) {
        return new TrackDownloader.DownloadListener() {
            @Override
            public void onDownloaded(Track track) {
                handleDownloadedTrack(AudioplayerActivity.this, item, track);
            }

            @Override
            public void onError(String message, int code) {
                // Messages of other codes are dropped, so download shows no toast for them.
                if (code == -1 || code == -3) lastDownloadError = message;
            }
        };
    }

    /** Shows the track info read from the item's file. */
    TrackInfoListener createTrackInfoListener(final AudioItem item) {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                // requestTrackInfo calls this on the UI thread only if this item is still the one
                // being read.
                showTrackInfo(item, info);
            }
        };
    }

    /** Shows the track info of an item without a local file, from the item alone. */
    Runnable createNoTrackInfo(final AudioItem item) {
        return new Runnable() {
            @Override
            public void run() {
                showTrackInfo(item, null);
            }
        };
    }

    /** Tells that the track info could not be read. */
    Runnable createTrackInfoError() {
        return new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed before the toast, so the two do not overlap.
                removeDialog(3);
                Toast.makeText(AudioplayerActivity.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        };
    }

    private void showTrackInfo(AudioItem item, TrackInfo info) {
        // The pending request is cleared here, so a late result for the same item is ignored.
        removeDialog(3);
        finishTrackInfoRequest(this);
        infoTitle = item.title;
        // A null info, as for a web track, leaves artist, album, genre and year empty, and
        // updateTrackInfo then omits those lines.
        infoArtist = (info != null) ? info.artist : "";
        infoAlbum = (info != null) ? info.album : "";
        infoGenre = (info != null) ? info.genre : "";
        infoYear = (info != null) ? info.year : "";
        // Always empty here, and it is not part of the dialog text.
        infoComment = "";
        infoPath = item.path;
        infoDescription = item.description;
        // The order matters. The text is built before trackInfoReady is set, and the old dialog is
        // removed so that showDialog(2) calls onCreateDialog again with the new text.
        updateTrackInfo(this);
        trackInfoReady = true;
        prepareTrackInfoDialog(this);
        showDialog(2);
    }

    String getPlaylistFilename() {
        // For a subclass Foo the file is Foo.playlist, so the file is tied to the class name and a
        // renamed class starts with no playlist file.
        return getClass().getSimpleName() + ".playlist";
    }

    Intent createManagerIntent(String action) {
        // The action is the prefix plus the given suffix, such as "action.SAVE", and the explicit
        // class sends it to this screen's manager.
        return new Intent(actionPrefix + action, null, this, managerClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        tracks = (RecyclerView) findViewById(R.id.playlist_tracks);
        // Two columns on a large screen, one otherwise.
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, ScreenUtils.isLargeScreen(this) ? 2 : 1));
        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before LOAD is sent, so the manager's answer cannot arrive
        // before anyone listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops late manager broadcasts from reaching a destroyed screen. Clearing
        // trackInfoItem makes a background metadata read drop its result.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (downloader != null) downloader.close();
        finishTrackInfoRequest(this);
        super.onDestroy();
    }

    /** With no playlist file yet, has the manager make the playlist from the arrays and save it. */
    private void expandPlaylist() {
        // The new playlist's id comes from the class name and its name from the screen title; it
        // is stored before EXPAND is sent.
        setPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        startService(createManagerIntent("action.EXPAND")
                .putExtra(extraPrefix + "FILES_RES_ID", filesId)
                .putExtra(extraPrefix + "TITLES_RES_ID", titlesId)
                .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", descriptionsId)
                .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", typesId)
                .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true)
                .putExtra(extraPrefix + "FILENAME", getPlaylistFilename()));
    }

    private void showPlaylist() {
        playlist = getPlaylist();
        // Nothing is shown while the manager has no playlist; a later broadcast calls this again.
        if (playlist == null) return;
        // A new adapter is set on every broadcast, so the whole list is rebound from the current
        // playlist.
        tracks.setAdapter(new TrackAdapter());
        Glide.with(this).load(R.drawable.playlist_image).into((ImageView) findViewById(R.id.playlist_image));
    }

    /** Plays the track, or stops it when it is the one playing. */
    void play(int position) {
        // The screen's own playlist object is handed over, so items changed in place, as after a
        // download, are what AudioService plays next.
        AudioService.play(this, playlist, position);
    }

    /** Downloads the item's web track; a message that the answer keeps is shown. */
    void download(AudioItem item) {
        // The cache name is built from the class name, like the playlist file, so each screen
        // keeps its own download cache.
        if (downloader == null) downloader = new TrackDownloader(this, getClass().getSimpleName() + ".cache");
        final TrackDownloader.DownloadListener listener = createDownloadListener(item);
        // Cleared per request, so a toast shows only a message kept for this download.
        lastDownloadError = null;
        // The wrapper lets the subclass's listener decide first whether to keep a message, then
        // shows whatever it kept.
        downloader.download(item, new TrackDownloader.DownloadListener() {
            @Override
            public void onDownloaded(Track track) {
                listener.onDownloaded(track);
            }

            @Override
            public void onError(String message, int code) {
                listener.onError(message, code);
                if (lastDownloadError != null) {
                    Toast.makeText(AudioplayerActivity.this, lastDownloadError, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** Reads the item's metadata off the main thread while dialog 3 shows. */
    void requestTrackInfo(final AudioItem item) {
        // Cleared first, so dialog 2 is not built from stale fields before the new info is ready.
        trackInfoReady = false;
        // Web tracks have no local file to read, so their info is shown at once from the item,
        // with no thread or progress dialog.
        if (AudioItem.TYPE_WEB.equals(item.type)) {
            createNoTrackInfo(item).run();
            return;
        }
        // Set before the thread starts. The UI callbacks compare against it by identity, so a
        // newer request or leaving the screen makes this result be ignored.
        trackInfoItem = item;
        showDialog(3);
        final TrackInfoListener listener = createTrackInfoListener(item);
        final Runnable error = createTrackInfoError();
        // One plain thread per request. It is never cancelled; its result is only discarded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo info = readTrackInfo(item);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (trackInfoItem == item) listener.onTrackInfo(info);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    // RuntimeException is caught too, because MediaMetadataRetriever.setDataSource
                    // reports a bad source with IllegalArgumentException.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (trackInfoItem == item) error.run();
                        }
                    });
                }
            }
        }).start();
    }

    private TrackInfo readTrackInfo(AudioItem item) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.TYPE_ASSET.equals(item.type)) {
                AssetFileDescriptor descriptor = getAssets().openFd(item.path);
                // An asset is read by descriptor with offset and length, as in AudioService, and
                // the descriptor is closed once the source is set.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                retriever.setDataSource(item.path);
            }
            TrackInfo info = new TrackInfo();
            // extractMetadata returns null for a missing key, and updateTrackInfo skips null and
            // empty values alike.
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            // Released in finally, so the retriever is freed even when setDataSource throws.
            retriever.release();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 3 is the progress dialog shown while reading, and 2 is the info dialog.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // When dialog 2 is asked for before the info is ready, the call falls through to the
        // default, which builds no dialog.
        if (id == 2 && trackInfoReady) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /** The item now plays from its downloaded file; the playlist file is saved with it. */
    static void handleDownloadedTrack(AudioplayerActivity screen, AudioItem item, Track track) {
        // Switching to TYPE_FILE hides the row's download button on rebind and makes AudioService
        // and the info reader open the local path.
        item.type = AudioItem.TYPE_FILE;
        item.path = track.file;
        // Every row is refreshed, since the item's position is not known here.
        screen.tracks.getAdapter().notifyDataSetChanged();
        // Saved through the manager, so the playlist file keeps the local path the next time the
        // screen loads.
        screen.startService(screen.createManagerIntent("action.SAVE")
                .putExtra(screen.extraPrefix + "FILENAME", screen.getPlaylistFilename()));
    }

    static void finishTrackInfoRequest(AudioplayerActivity screen) {
        // With the item cleared, the identity check in requestTrackInfo drops any pending metadata
        // result.
        screen.trackInfoItem = null;
    }

    /** Makes the text of dialog 2 from the info fields that are set. */
    static void updateTrackInfo(AudioplayerActivity screen) {
        String[] values = {screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoYear,
                screen.infoPath, screen.infoDescription};
        int[] labels = {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_year, R.string.track_info_path, R.string.track_info_description};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Each label is a format string filled with its value. For example, with only artist
            // and path set there are two lines, and trim removes the final newline.
            if (!TextUtils.isEmpty(values[i])) text.append(screen.getString(labels[i], values[i])).append('\n');
        }
        screen.trackInfoText = text.toString().trim();
    }

    /** Drops the last dialog 2, so that showDialog(2) makes it anew from the current info. */
    static void prepareTrackInfoDialog(AudioplayerActivity screen) {
        // showDialog reuses a dialog once it has been created, so without this the first track's
        // info would keep showing.
        screen.removeDialog(2);
    }

    /** One row of the track list. */
    final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;
        final View download;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_title);
            description = (TextView) row.findViewById(R.id.track_description);
            download = row.findViewById(R.id.track_download);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it follows changes to the list after
                    // the row was bound.
                    play(getAdapterPosition());
                }
            });
            row.findViewById(R.id.track_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestTrackInfo(item());
                }
            });
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    download(item());
                }
            });
        }

        /**
         * Looks the item up by its current position in the shown playlist, for the info and
         * download buttons.
         */
        AudioItem item() {
            return playlist.tracks.get(getAdapterPosition());
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = playlist.tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Only web tracks show the download button.
            holder.download.setVisibility(AudioItem.TYPE_WEB.equals(item.type) ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            // The adapter reads the live list, so items changed in place appear after
            // notifyDataSetChanged.
            return playlist.tracks.size();
        }
    }
}
