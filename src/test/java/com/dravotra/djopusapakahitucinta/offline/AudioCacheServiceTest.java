/*
 * Runs the offline download chain on Robolectric against a TestHttpServer on loopback:
 * FileDownloader alone, then AudioCacheService with AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. A LocalBroadcastManager receiver copies every FileDownloader and AudioCache
 * broadcast into received in arrival order, and the helpers actions, intents and statuses filter
 * that list. Tests bind the service to get an AudioCacheController, take each started-service
 * intent with next and pass it to run, which handles it synchronously and idles the main looper so
 * its broadcasts arrive before the asserts. Connectivity is set through the ConnectivityManager
 * shadow, and tearDown destroys every controller in running.
 */
package com.dravotra.djopusapakahitucinta.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * FileDownloader, and AudioCacheService with its loader, saver and updater, against a loopback
 * HTTP server. Started services are run by hand, as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * P prefixes every action and extra name; FD and AC extend it to the broadcast-action prefixes
     * of FileDownloader and AudioCache, which actions strips off again.
     */
    private static final String P = "com.dravotra.djopusapakahitucinta.offline.";
    private static final String FD = P + "FileDownloader.broadcast.";
    private static final String AC = P + "AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * 3 << 20 is 3,145,728 bytes, large enough for the downloader to report progress before it
     * finishes.
     */
    private final byte[] song = bytes(3 << 20);
    /**
     * Every controller created is kept here so that tearDown destroys it even when a test fails
     * midway.
     */
    private final List<ServiceController<?>> running = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private TestHttpServer server;
    private ServiceController<AudioCacheService> service;
    private AudioCacheController cache;

    @Before
    public void setUp() throws Exception {
        server = TestHttpServer.start();
        server.serve("/a/song.mp3", "audio/mpeg", song);
        server.serve("/b/tune.ogg", "audio/ogg", new byte[]{1, 2, 3});
        // The HTML page exists to be refused by the text/html entry in UNACCEPTABLE_MIME_TYPES.
        server.serve("/page", "text/html; charset=utf-8", "<html/>".getBytes());
        // Tests start online; the offline cases call setNetwork(false) themselves.
        setNetwork(true);
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR")) {
            filter.addAction(FD + action);
        }
        for (String action : Arrays.asList("STATUS_CHANGE", "DOWNLOADED", "DELETED", "SAVED")) {
            filter.addAction(AC + action);
        }
        // An intent with categories matches only a filter that lists all of them, so DEFAULT is
        // added for broadcasts that carry it; intents with no category match regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** LocalBroadcastManager outlives the test, so its receivers are removed here. */
    @After
    public void tearDown() {
        server.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> controller : running) {
            controller.destroy();
        }
    }

    @Test
    public void fileDownloaderDownloadsToPathWithProgress() throws Exception {
        File file = new File(app.getCacheDir(), "song.mp3");
        run(FileDownloader.class, download(server.url("/a/song.mp3"), file.getPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions(FD));
        // The server records the Accept header per path, which shows that ACCEPT_HEADER is sent on
        // the request.
        assertEquals("audio/*", server.accept.get("/a/song.mp3"));
        long first = received.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0);
        // received.get(1) is the first PROGRESS; it must come at 2,097,152 bytes or later and
        // before the end, so with this 3 MiB song the second PROGRESS is the last and carries the
        // full length.
        assertTrue(first >= 2 << 20 && first < song.length);
        assertEquals(song.length, received.get(2).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(song.length, received.get(2).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(file.getPath(), received.get(3).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileDownloaderSendsErrorForRefusedAnswersAndMissingParameters() {
        File file = new File(app.getCacheDir(), "page");
        // Three failures in turn: a text/html answer, a 404 and a missing TO_PATH; the last is
        // refused before any DOWNLOADING is sent, hence two DOWNLOADING against three ERROR.
        run(FileDownloader.class, download(server.url("/page"), file.getPath()));
        run(FileDownloader.class, download(server.url("/missing.mp3"), file.getPath()));
        run(FileDownloader.class, download(server.url("/a/song.mp3"), null));
        List<String> errors = new ArrayList<>();
        for (Intent intent : intents(FD + "ERROR")) {
            errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
        }
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions(FD));
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        assertEquals("Invalid download parameters", errors.get(2));
        // None of the failed downloads leaves a file behind.
        assertFalse(file.exists());
    }

    @Test
    public void boundClientDownloadsSavesLoadsAndDeletes() throws Exception {
        String song = server.url("/a/song.mp3");
        String tune = server.url("/b/tune.ogg");
        bind();
        // Selecting a cache file starts AudioCacheLoader, which is run before downloading so that
        // the downloads land in the loaded map.
        cache.selectCache("one.cache");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertTrue(cache.download(song));
        assertTrue(cache.download(tune));
        // Each download started its own FileDownloader, run here in the order queued.
        run(FileDownloader.class, next(FileDownloader.class));
        run(FileDownloader.class, next(FileDownloader.class));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(song));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(tune));
        assertEquals(2, intents(AC + "DOWNLOADED").size());
        assertTrue(cache.isCached(song) && cache.isCached(tune));
        String songPath = cache.getCachePath(song);
        // The cache file name keeps the URL's extension.
        assertTrue(songPath.endsWith(".mp3"));
        assertArrayEquals(this.song, Files.readAllBytes(new File(songPath).toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(cache.getCachePath(tune)).toPath()));

        // Finishing the downloads saves the cache. A change made after the saver wrote the file,
        // before its SAVED arrives, is still unsaved for SAVE_CACHE with ONLY_IF_CHANGED.
        Intent save = next(AudioCacheSaver.class);
        // The saver is handled directly without idling the looper, so its SAVED broadcast is still
        // queued when the status changes below.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The clock is moved on so that the change does not fall on the same clock reading as the
        // save.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        cache.setStatus(tune, CacheItem.CacheStatus.READY);
        // Idling now delivers the queued SAVED broadcast together with the status change.
        shadowOf(Looper.getMainLooper()).idle();
        service.get().onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));
        // Two SAVED broadcasts confirm that the second save request was carried out.
        assertEquals(2, intents(AC + "SAVED").size());
        // A file already in the cache is no download: the service stays out of the foreground.
        assertTrue(cache.download(song));
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // A new instance, with the registry empty as after a restart, loads the file back.
        service.destroy();
        running.remove(service);
        // The registry of maps is static and outlives the destroyed service; clearing the entry
        // makes the new instance read the file instead of reusing the map in memory.
        AudioCacheService.registerCache("one.cache", null);
        bind();
        // LOAD_CACHE with FILENAME starts the loader for that file.
        service.get().onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "one.cache"), 0, 1);
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        cache.selectCache("one.cache");
        assertTrue(cache.isCached(song) && cache.isCached(tune));
        // The reloaded map gives the same path, so filenames survive the save and load.
        assertEquals(songPath, cache.getCachePath(song));

        // Deleting needs no network, and ends in the map even when the service has gone meanwhile.
        setNetwork(false);
        assertTrue(cache.deleteCache(song));
        service.destroy();
        running.remove(service);
        // The DELETED broadcast comes from work outside the test's own steps, so waitFor polls for
        // it while idling the looper.
        waitFor(() -> !intents(AC + "DELETED").isEmpty());
        AudioCacheMap map = AudioCacheService.findCache("one.cache");
        assertFalse(new File(songPath).exists());
        assertFalse(map.isCached(song));
        // The entry stays in the map with READY status; only its file and cached state are gone.
        assertEquals(CacheItem.CacheStatus.READY, map.getItem(song).status);
        assertTrue(map.isCached(tune));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() {
        CountDownLatch rest = new CountDownLatch(1);
        // The slow resource is 4 MiB, served with 3 << 20 and the latch rest; rest is released
        // only after the cancel has been handled.
        server.serve("/slow.mp3", "audio/mpeg", bytes(4 << 20), 3 << 20, rest);
        String slow = server.url("/slow.mp3");
        bind();
        cache.selectCache("two.cache");
        assertTrue(cache.download(slow));
        String path = cache.getCachePath(slow);
        // The download runs on the downloader's own worker thread, as on a device.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        // Waiting for a PROGRESS makes sure the cancel meets a download that is in flight.
        waitFor(() -> !intents(FD + "PROGRESS").isEmpty());
        cache.cancelDownload(slow);
        Intent cancel = next(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The CANCEL intent goes to the same instance, which owns the running download.
        downloader.get().onStartCommand(cancel, 0, 2);
        // It stops itself, which the system answers by destroying it.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Releasing rest lets the server finish the held response so that the worker thread can
        // end.
        rest.countDown();
        waitFor(() -> intents(FD + "CANCELLED").size() == 2);
        // The status ends at CANCELLED, the partial file is removed and the cache reports no
        // download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(slow));
        assertFalse(new File(path).exists());
        assertTrue(intents(AC + "DOWNLOADED").isEmpty());
    }

    @Test
    public void resultForAnotherCacheFileGoesThroughUpdater() throws Exception {
        String tune = server.url("/b/tune.ogg");
        bind();
        cache.selectCache("three-a.cache");
        assertTrue(cache.download(tune));
        // The download intent is taken while three-a is selected and run only after switching to
        // three-b.
        Intent download = next(FileDownloader.class);
        cache.selectCache("three-b.cache");
        run(FileDownloader.class, download);
        // The result belongs to a file that is no longer selected, so it goes through
        // AudioCacheUpdater and the selected map stays untouched.
        run(AudioCacheUpdater.class, next(AudioCacheUpdater.class));
        List<Intent> downloaded = intents(AC + "DOWNLOADED");
        assertEquals(1, downloaded.size());
        assertEquals(tune, downloaded.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(cache.isCached(tune));
        assertTrue(AudioCacheService.findCache("three-a.cache").isCached(tune));
        // read loads the file from disk, which shows that the updater wrote three-a back.
        assertTrue(AudioCacheLoader.read(app, "three-a.cache").isCached(tune));
    }

    @Test
    public void withoutNetworkDownloadReturnsFalse() {
        setNetwork(false);
        bind();
        cache.selectCache("four.cache");
        // Offline, download returns false at once, never enters the foreground and starts no
        // FileDownloader.
        assertFalse(cache.download(server.url("/b/tune.ogg")));
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        Intent started;
        // Draining every started service checks that none of them was a downloader.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertNotEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void selectingTheFirstFileKeepsWhatTheUnnamedCacheHeld() {
        String tune = server.url("/b/tune.ogg");
        bind();
        // A download made before any selection goes to the unnamed cache.
        assertTrue(cache.download(tune));
        Intent download = next(FileDownloader.class);
        cache.selectCache("five.cache");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        // Selecting the first file keeps that entry, with the same path the queued downloader was
        // told to write to.
        assertTrue(cache.containsItem(tune));
        assertEquals(cache.getCachePath(tune), download.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cancelWithoutADownloadToMatchSendsNoError() {
        // Without FROM_URI it cancels whatever runs; an empty one matches nothing. Neither is queued
        // as a download.
        Intent any = new Intent(P + "FileDownloader.action.CANCEL");
        Intent none = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", "");
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        running.add(downloader);
        // The first CANCEL reaches a live instance with nothing running; the two others are then
        // handled as queued work by fresh instances.
        downloader.get().onStartCommand(any, 0, 1);
        run(FileDownloader.class, any);
        run(FileDownloader.class, none);
        // Across all three only one CANCELLED appears, and no ERROR.
        assertEquals(Arrays.asList("CANCELLED"), actions(FD));
    }

    private void bind() {
        service = Robolectric.buildService(AudioCacheService.class).create();
        running.add(service);
        // onBind returns a plain IBinder, so the cast to ServiceBinder of AudioCacheController is
        // unchecked.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheController> binder =
                (ServiceBinder<AudioCacheController>) service.get().onBind(new Intent());
        cache = binder.getService();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connectivity; otherwise a connected
        // Wi-Fi network is set.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * These are the extras the service itself sends; text/html is the only refused type.
     */
    private Intent download(String from, String to) {
        return new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", from)
                .putExtra(P + "extra.TO_PATH", to)
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES",
                        new ArrayList<>(Arrays.asList("text/html")));
    }

    /** The next started service of the class, skipping others. */
    private Intent next(Class<?> serviceClass) {
        Intent intent;
        // Started intents are consumed as they are read, so skipped ones of other classes are lost
        // and calls must follow the order the services were started; running out throws.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + serviceClass.getSimpleName());
    }

    private static <T extends IntentService> void run(Class<T> serviceClass, Intent intent) {
        // handleIntent runs onHandleIntent on this thread; idling then delivers the broadcasts
        // LocalBroadcastManager posted to the main looper.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of 10 ms, about 10 s, before failing; each round idles the looper so
        // that broadcasts sent from worker threads reach recorder.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private List<Intent> intents(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** The actions received that start with the prefix, without it. */
    private List<String> actions(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }

    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            // Status changes are matched to a URL through the FILE extra.
            if (intent.getAction().equals(AC + "STATUS_CHANGE") && url.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // i * 31 repeats every 256 bytes and i >> 12 adds one every 4096, so blocks at
            // different offsets differ and a misplaced chunk fails the array comparison.
            bytes[i] = (byte) (i * 31 + (i >> 12));
        }
        return bytes;
    }
}
