/*
 * Drives the five AudioplayerActivity subclasses through Robolectric on a tall screen, so that
 * rows fetched by position are laid out. Each screen starts a manager IntentService to load or
 * save its playlist; open takes those intents with started and runs them on the test thread
 * through handle, which calls onHandleIntent by reflection and then idles the main looper.
 * Playback is checked on AudioService's MediaPlayer shadow and track info on the metadata
 * retriever shadow. Web downloads run against a TestHttpServer, with AudioCacheService bound
 * through the application shadow and FileDownloader handled the same way.
 */
package com.dravotra.djopusapakahitucinta.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The player screens, run from their start: the managers' intents are handled by hand on this
 * thread, and the main looper is idled in between.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AudioplayerActivityTest {

    private static final Class<?>[] SCREENS = {Audioplayer_1598380627_68dd025ff3.class,
            Audioplayer_1598380821_432099b11c.class, Audioplayer_1598381244_3ff0ab91ae.class,
            Audioplayer_1598381565_f0088b619a.class, Audioplayer_1598381833_3a6932a23e.class};

    private final Application app = RuntimeEnvironment.getApplication();
    private TestHttpServer server;

    @After
    public void stopServer() {
        // Only the web-track tests start a server.
        if (server != null) server.stop();
    }

    private static void idle() {
        // idleFor also moves the clock on by 50 ms, so delayed posts run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds of 10 ms, about 30 s; it never fails by itself, so callers assert the
        // condition afterwards.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Handles the intent in a new instance of the IntentService it names, on this thread. */
    private static void handle(Intent intent) throws Exception {
        // The service class is found from the intent's component name.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // onHandleIntent is protected, hence the lookup on IntentService and setAccessible;
        // calling it directly bypasses the service's own worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
        idle();
    }

    /** The next service intent started for the class, skipping the others. */
    private Intent started(Class<?> type) {
        Intent intent;
        // Started intents are consumed, and those of other classes are dropped on the way.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Opens the screen; with a playlist, first saves it as the screen's file through the manager. */
    private AudioplayerActivity open(Class<?> type, Playlist saved) throws Exception {
        // setup runs the activity through create, start and resume.
        AudioplayerActivity screen = Robolectric.buildActivity(type.asSubclass(AudioplayerActivity.class)).setup().get();
        if (saved != null) {
            screen.setPlaylist(saved);
            // Saving through the manager first puts the playlist file in place before the screen's
            // own start intent is handled.
            handle(screen.createManagerIntent("action.SAVE").putExtra(screen.extraPrefix + "FILENAME", screen.getPlaylistFilename()));
        }
        handle(started(screen.managerClass));
        // If the first handled intent leaves playlist null, one more manager intent is handled
        // before the screen is returned.
        if (screen.playlist == null) handle(started(screen.managerClass));
        return screen;
    }

    private static View row(AudioplayerActivity screen, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which the
        // tall screen qualifier prevents.
        return screen.tracks.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Starts the AudioService that the screen asked to play. */
    private ServiceController<AudioService> audioService(ServiceController<AudioService> running) {
        Intent intent = started(AudioService.class);
        // With a running controller the new intent reaches the same AudioService instance, so it
        // can act on the player that is already playing.
        ServiceController<AudioService> controller = (running != null) ? running.withIntent(intent) : Robolectric.buildService(AudioService.class, intent).create();
        controller.startCommand(0, 1);
        idle();
        return controller;
    }

    /** The data source an asset track gives MediaPlayer and MediaMetadataRetriever. */
    private DataSource asset(String name) throws Exception {
        // The transform turns an asset's file descriptor and offset into "asset@" plus the offset,
        // and the same string is built here so that it equals the source the shadows recorded.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        return DataSource.toDataSource("asset@" + app.getAssets().openFd(name).getStartOffset());
    }

    @Test
    public void eachScreenListsItsTracksFromTheSavedExpansionOfItsArrays() throws Exception {
        for (Class<?> type : SCREENS) {
            AudioplayerActivity screen = open(type, null);
            // The expected titles come from the string array named after the screen's class with
            // _titles appended.
            String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(
                    type.getSimpleName() + "_titles", "array", app.getPackageName()));
            String[] shown = new String[screen.tracks.getAdapter().getItemCount()];
            for (int i = 0; i < shown.length; i++) {
                shown[i] = ((TextView) row(screen, i).findViewById(R.id.track_title)).getText().toString();
                // Bundled tracks keep the download button hidden.
                assertEquals(View.GONE, row(screen, i).findViewById(R.id.track_download).getVisibility());
            }
            assertArrayEquals(type.getSimpleName(), titles, shown);
            // Opening a screen leaves its playlist file saved.
            assertTrue(type.getSimpleName(), app.getFileStreamPath(screen.getPlaylistFilename()).exists());
            ImageView image = (ImageView) screen.findViewById(R.id.playlist_image);
            // The playlist image loads asynchronously, so it is awaited before the check.
            await(() -> image.getDrawable() != null);
            assertTrue(image.getDrawable() != null);
        }
    }

    @Test
    public void aTapPlaysTheTrackThenTheNextOneAndATapOnThePlayingTrackStopsIt() throws Exception {
        // Both tones get 60,000 ms of duration and no preparation delay, so the shadow player
        // starts at once.
        ShadowMediaPlayer.addMediaInfo(asset("tone_c.wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(asset("tone_e.wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioplayerActivity screen = open(Audioplayer_1598381244_3ff0ab91ae.class, null);
        // Row 1 plays tone_c; its completion moves playback on to tone_e in row 2.
        row(screen, 1).performClick();
        ServiceController<AudioService> controller = audioService(null);
        ShadowMediaPlayer player = shadowOf(controller.get().player);
        assertEquals(asset("tone_c.wav"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        player.invokeCompletionListener();
        // The service makes a new MediaPlayer for the next track, so the shadow is fetched again.
        player = shadowOf(controller.get().player);
        idle();
        assertEquals(asset("tone_e.wav"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Tapping row 2, the track now playing, stops playback and leaves no player.
        row(screen, 2).performClick();
        audioService(controller);
        assertNull(controller.get().player);
    }

    @Test
    public void trackInfoShowsTheFilesMetadataInDialog2OrAToastWhenReadingFails() throws Exception {
        // tone_a gets an artist and a genre; tone_c throws when read, which drives the failure
        // path.
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
        ShadowMediaMetadataRetriever.addException(asset("tone_c.wav"), new IllegalArgumentException());
        AudioplayerActivity screen = open(Audioplayer_1598380821_432099b11c.class, null);

        row(screen, 0).findViewById(R.id.track_info).performClick();
        // A ProgressDialog shows while the metadata is read; the AlertDialog replaces it once
        // trackInfoReady is set.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> screen.trackInfoReady);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Player 2: Tone A", dialog.getTitle());
        // The message lists the fields found and the asset's file name.
        assertEquals("Artist: The Artist\nGenre: Dangdut\nFile: tone_a.wav", dialog.getMessage());

        row(screen, 1).findViewById(R.id.track_info).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the screen on a saved playlist of one web track, with AudioCacheService to bind. */
    private AudioplayerActivity openWithWebTrack(Class<?> type, String path) throws Exception {
        server = TestHttpServer.start();
        // The served body is short text, enough to compare after the download.
        server.serve("/track.mp3", "audio/mpeg", "ID3 the track".getBytes(StandardCharsets.UTF_8));
        Playlist playlist = new Playlist(type.getSimpleName(), "Web");
        playlist.tracks.add(new AudioItem("Web track", server.url(path), "From the web", AudioItem.TYPE_WEB));
        AudioplayerActivity screen = open(type, playlist);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screen's bindService receives the AudioCacheService binder through the application
        // shadow.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        row(screen, 0).findViewById(R.id.track_download).performClick();
        idle();
        // The download tap starts FileDownloader, handled here so that the outcome reaches the
        // screen before the test goes on.
        handle(started(FileDownloader.class));
        return screen;
    }

    @Test
    public void downloadOfAWebTrackEndsInTheScreensDownloadListenerAndTheRowThenPlaysTheLocalFile() throws Exception {
        AudioplayerActivity screen = openWithWebTrack(Audioplayer_1598381565_f0088b619a.class, "/track.mp3");
        AudioItem item = screen.playlist.tracks.get(0);
        // After the download the track becomes a local file at path, and its download button is
        // hidden.
        assertEquals(AudioItem.TYPE_FILE, item.type);
        assertEquals("ID3 the track", new String(Files.readAllBytes(new File(item.path).toPath()), StandardCharsets.UTF_8));
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.track_download).getVisibility());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(screen, 0).performClick();
        // Tapping the row now plays the downloaded file instead of the web address.
        assertEquals(DataSource.toDataSource(item.path), shadowOf(audioService(null).get().player).getDataSource());
    }

    @Test
    public void aFailedDownloadKeepsAndShowsItsMessage() throws Exception {
        AudioplayerActivity screen = openWithWebTrack(Audioplayer_1598381833_3a6932a23e.class, "/missing.mp3");
        // A 404 is kept in lastDownloadError and shown as the latest toast, and the track stays a
        // web track.
        assertTrue(screen.lastDownloadError, screen.lastDownloadError.startsWith("HTTP 404"));
        assertEquals(screen.lastDownloadError, ShadowToast.getTextOfLatestToast());
        assertEquals(AudioItem.TYPE_WEB, screen.playlist.tracks.get(0).type);
    }
}
