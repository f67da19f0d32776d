/*
 * Robolectric tests of AudioCacheService driving real transfers against a local TestHttpServer
 * that serves a 3 MB audio/mpeg body. Each test calls the service through its binder or through
 * start intents, runs the services it starts one at a time through runStartedService, and reads
 * results from recorded local broadcasts, the service's map queries and the files written. File
 * names pass through name() so tearDown can register null maps under them. java.io.tmpdir points
 * at the app cache for the test and is put back afterwards.
 */
package com.lorvedex.ratihpurwasihterbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.lorvedex.ratihpurwasihterbaik.CacheItem.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.lorvedex.ratihpurwasihterbaik.extra.";
    /**
     * Every AudioCacheService action the shared recorder listens for; FileDownloader's own
     * broadcasts need separate Broadcasts instances.
     */
    private static final String[] BROADCASTS = {
        AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ACTION_CANCELLED,
        AudioCacheService.BROADCAST_ACTION_DELETED, AudioCacheService.BROADCAST_ACTION_DOWNLOADED,
        AudioCacheService.BROADCAST_ACTION_DOWNLOADING, AudioCacheService.BROADCAST_ACTION_ERROR,
        AudioCacheService.BROADCAST_ACTION_LOADED, AudioCacheService.BROADCAST_ACTION_SAVED,
        AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE };

    private final byte[] body = TestHttpServer.bytes(3 * 1024 * 1024);
    private final List<String> registered = new ArrayList<>();
    private Application context;
    private String tmpdir;
    private TestHttpServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private ServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache folder.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", context.getCacheDir().getPath());
        server = new TestHttpServer(body, "audio/mpeg");
        broadcasts = new Broadcasts(BROADCASTS);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns the ServiceBinder, and assertSame checks that it hands back the very
        // instance the controller created.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
        assertSame(controller.get(), service);
    }

    @After
    public void tearDown() {
        controller.destroy();
        broadcasts.close();
        server.close();
        // Restored after the service is destroyed, so later tests see the original temporary
        // folder.
        System.setProperty("java.io.tmpdir", tmpdir);
        for (String name : registered) {
            // Registers null under each name the test used, so a map one test left under a file
            // name is not seen by the next.
            AudioCacheService.registerMap(name, null);
        }
    }

    private String name(String filename) {
        registered.add(filename);
        return filename;
    }

    /**
     * Delivers the intent to the already created service with flags 0 and start id 1.
     */
    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Runs the next service that the app started, as the host would. */
    @SuppressWarnings("unchecked")
    private Intent runStartedService() throws Exception {
        // Peeks first, so a missing start fails with a clear message before Host.startNextService
        // is asked to run it.
        Intent intent = shadowOf(context).peekNextStartedService();
        assertNotNull("a service was started", intent);
        ServiceController<? extends Service> started = Host.startNextService();
        // A FileDownloader controller is kept so cancel tests can deliver later intents to it and
        // destroy it.
        if (started.get() instanceof FileDownloader) {
            downloader = (ServiceController<FileDownloader>) started;
        }
        return intent;
    }

    private void saveFile(String filename, String... uris) throws IOException {
        // Capacity 8 is far above the few URIs written, so nothing is dropped, and null means no
        // deletion listener.
        AudioCacheMap map = new AudioCacheMap(8, null);
        for (String uri : uris) {
            map.setCompleted(uri, true);
        }
        AudioCacheSaver.write(context, name(filename), map);
    }

    private List<String> statuses() {
        // Idling the main looper delivers pending local broadcasts before the EXTRA_STATUS of each
        // status change is read in order.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.extras(AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE, AudioCacheService.EXTRA_STATUS);
    }

    @Test
    public void downloadsIntoTheCacheAndAnswersAlreadyInCacheAfter() throws Exception {
        String url = server.url("/audio/song.mp3");
        // Immutable pending broadcast that the service is expected to send once the download it
        // asked to autoplay has finished.
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        start(intent);
        // The start intent queues the item at once and puts the service in the foreground before
        // any transfer runs.
        assertEquals(State.QUEUED, service.getItem(url).state);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Runs the FileDownloader the service started; its target path must be the one the cache
        // map gives for the URL.
        Intent download = runStartedService();
        assertEquals(service.getFilePath(url), download.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        Intent downloaded = broadcasts.await(AudioCacheService.BROADCAST_ACTION_DOWNLOADED);

        assertEquals(service.getFilePath(url), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertNotNull(broadcasts.first(AudioCacheService.BROADCAST_ACTION_DOWNLOADING));
        assertTrue(service.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay pending intent shows up among the app's sent broadcasts once the download
        // has finished.
        boolean autoplayed = false;
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            autoplayed |= "test.AUTOPLAY".equals(sent.getAction());
        }
        assertTrue(autoplayed);

        // A second fetch of a cached URL answers ALREADY_IN_CACHE, starts no service and makes no
        // second request, so the server count stays 1.
        assertTrue(service.fetch(url));
        assertEquals(service.getFilePath(url), broadcasts.await(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE)
            .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(context).getNextStartedService());
        assertEquals(1, server.requests.get());
    }

    @Test
    public void cancelDownloadEndsARunningDownload() throws Exception {
        // The test treats a /slow/ transfer as one that does not end before server.release(),
        // which gives the cancel time to land mid-download.
        String url = server.url("/slow/song.mp3");
        assertTrue(service.fetch(url));
        runStartedService();
        broadcasts.await(AudioCacheService.BROADCAST_ACTION_DOWNLOADING);

        service.cancelDownload(url);
        // cancelDownload starts a cancel intent for FileDownloader, which the test hands to the
        // running downloader itself with start id 2.
        Intent cancel = shadowOf(context).getNextStartedService();
        downloader.withIntent(cancel).startCommand(0, 2);
        // The downloader stopped itself: the host destroys it, dropping the queued cancel intent.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // A separate recorder, because the shared one does not listen for FileDownloader's own
        // actions.
        Broadcasts downloaderEnd = new Broadcasts("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.CANCELLED");
        server.release();

        // The transfer stops at its next progress call and says so once more.
        downloaderEnd.await("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.CANCELLED");
        downloaderEnd.close();
        // The item ends CANCELLED and uncached, and the foreground state is given up.
        assertEquals(State.CANCELLED, service.getItem(url).state);
        assertFalse(service.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadThatFailsAfterASwitchToAFileWithoutItStillEnds() throws Exception {
        String url = server.url("/missing/song.mp3");
        service.setCurrent(name("first.cache"));
        shadowOf(context).getNextStartedService(); // its load, which would find nothing
        assertTrue(service.fetch(url));
        // After this switch the current file no longer holds the queued URL, whose /missing/
        // transfer then fails.
        service.setCurrent(name("second.cache"));
        Broadcasts downloaderEnd = new Broadcasts("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.ERROR");
        runStartedService();

        downloaderEnd.await("com.lorvedex.ratihpurwasihterbaik.FileDownloader.broadcast.ERROR");
        downloaderEnd.close();
        // Even so the URL must stop being pending and the foreground state must end.
        assertFalse(service.isPending(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = server.url("/audio/gone.mp3");
        service.fetch(url);
        runStartedService();
        broadcasts.await(AudioCacheService.BROADCAST_ACTION_DOWNLOADED);
        String path = service.getFilePath(url);
        assertTrue(new File(path).exists());

        // ACTION_DELETE removes the file, reports its path in DELETED and returns the item to
        // READY.
        Intent delete = new Intent(AudioCacheService.ACTION_DELETE);
        delete.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        start(delete);

        assertEquals(path, broadcasts.await(AudioCacheService.BROADCAST_ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertEquals(State.READY, service.getItem(url).state);
        assertFalse(service.isCached(url));
    }

    @Test
    public void saveCacheWritesTheMapOnlyWhenItChanged() throws Exception {
        String filename = name("saved.cache");
        // a.mp3 is cached and DOWNLOADED, so the first save has content to write.
        service.setCompleted("http://example.invalid/a.mp3", true);
        service.setState("http://example.invalid/a.mp3", State.DOWNLOADED);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE);
        save.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        start(save);
        Thread.sleep(5);
        service.setState("http://example.invalid/b.mp3", State.ERROR); // changed while the save runs
        runStartedService();

        assertEquals(filename, broadcasts.await(AudioCacheService.BROADCAST_ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Reads the saved bytes back with AudioCacheMap.read to check that a.mp3 was written as
        // cached.
        assertTrue(AudioCacheMap.read(Files.readAllBytes(context.getFileStreamPath(filename).toPath())).isCached("http://example.invalid/a.mp3"));

        // Because b.mp3 changed after the first save was requested, the next request still starts
        // a saver; a third request with no change in between starts none.
        broadcasts.received.clear();
        start(save);
        runStartedService();
        broadcasts.await(AudioCacheService.BROADCAST_ACTION_SAVED);
        start(save);
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void loadCacheGivesBackTheFilesItemsAndAMissingFileIsAnError() throws Exception {
        // Writes a file holding b.mp3 through AudioCacheSaver; setCurrent then starts its load.
        saveFile("loaded.cache", "http://example.invalid/b.mp3");
        service.setCurrent("loaded.cache");
        runStartedService();
        assertEquals("loaded.cache", broadcasts.await(AudioCacheService.BROADCAST_ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached("http://example.invalid/b.mp3"));

        // An explicit load of a file that was never written ends in ERROR.
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE);
        load.putExtra(AudioCacheService.EXTRA_FILENAME, name("missing.cache"));
        start(load);
        runStartedService();
        broadcasts.await(AudioCacheService.BROADCAST_ACTION_ERROR);
    }

    @Test
    public void setCurrentKeepsHeldItemsAndSavesTheOldFile() throws Exception {
        saveFile("first.cache", "http://example.invalid/first.mp3");
        // held.mp3 exists only in the in-memory map, in ERROR state, before first.cache is loaded.
        service.setState("http://example.invalid/held.mp3", State.ERROR);

        service.setCurrent("first.cache");
        runStartedService();
        broadcasts.await(AudioCacheService.BROADCAST_ACTION_LOADED);
        assertTrue(service.isCached("http://example.invalid/first.mp3"));
        // Loading keeps items already held: held.mp3 keeps ERROR beside the loaded first.mp3.
        assertEquals(State.ERROR, service.getItem("http://example.invalid/held.mp3").state);

        // Registered for tearDown only; the literal is used below.
        name("second.cache");
        service.setCurrent("second.cache");
        // The first service started by the switch is the AudioCacheSaver for the old file,
        // first.cache.
        Intent saveOld = shadowOf(context).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saveOld.getComponent().getClassName());
        assertEquals("first.cache", saveOld.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        runStartedService(); // the load of second.cache, which does not exist yet
        // With second.cache loaded, first.mp3, which only first.cache held, is gone from the map.
        assertFalse(service.contains("http://example.invalid/first.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileInAndNeverLoadsItAgain() throws Exception {
        saveFile("other.cache", "http://example.invalid/other.mp3");
        // mine.mp3 is already in the current map, so the merge must keep it beside the other
        // file's entries.
        service.setCompleted("http://example.invalid/mine.mp3", true);

        service.mergeAndDelete("other.cache");
        runStartedService();
        assertEquals("other.cache", broadcasts.await(AudioCacheService.BROADCAST_ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached("http://example.invalid/other.mp3"));
        assertTrue(service.isCached("http://example.invalid/mine.mp3"));
        // After the merge no map is kept under other.cache.
        assertNull(AudioCacheService.getMap("other.cache"));
        File file = context.getFileStreamPath("other.cache");
        // Polls for up to 200 × 10 ms = 2 s for the merged file to disappear.
        for (int i = 0; i < 200 && file.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());

        // Re-creating other.cache and merging again starts no service: a file merged once is not
        // loaded again.
        saveFile("other.cache", "http://example.invalid/other.mp3");
        service.mergeAndDelete("other.cache");
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void aDownloadTaggedWithAnotherFileIsRecordedThere() throws Exception {
        String url = server.url("/audio/elsewhere.mp3");
        // The downloader is started directly, tagged with another cache file's name instead of
        // being started by the service.
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, service.getFilePath(url));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", name("elsewhere.cache"));
        Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        // Runs the host until the downloader starts its follow-up service, which must be
        // AudioCacheUpdater.
        Host.runUntil(() -> shadowOf(context).peekNextStartedService() != null);
        Intent update = runStartedService();
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());

        assertEquals(url, broadcasts.await(AudioCacheService.BROADCAST_ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The URL is recorded as cached in elsewhere.cache but never enters the service's own map.
        assertTrue(AudioCacheMap.read(Files.readAllBytes(context.getFileStreamPath("elsewhere.cache").toPath())).isCached(url));
        assertFalse(service.contains(url));
    }

    @Test
    public void queriesAndSettersAnswerFromTheMap() {
        String uri = "http://example.invalid/q.mp3";
        assertFalse(service.contains(uri));
        // An unknown URI yields a READY item without being added to the map.
        assertEquals(State.READY, service.getItem(uri).state);

        service.setProgress(uri, 40, State.DOWNLOADING);
        // setProgress without a state updates progress only and sends no status change, so just
        // one DOWNLOADING status is recorded.
        service.setProgress(uri, 55);
        assertTrue(service.contains(uri));
        assertEquals(55, service.getItem(uri).progress);
        assertEquals(Arrays.asList("DOWNLOADING"), statuses());
        assertFalse(service.isCached(uri));
        service.setCompleted(uri, true);
        assertTrue(service.isCached(uri));

        assertTrue(service.getFilePath(uri).startsWith(service.getDirectory() + File.separator));
        // A URI that is not being fetched has an empty temp path; one queued by fetch has the file
        // path plus ".part".
        assertEquals("", service.getTempPath(uri));
        assertTrue(service.fetch(uri + "2"));
        assertEquals(service.getFilePath(uri + "2") + UrlDownloader.TEMP_SUFFIX, service.getTempPath(uri + "2"));
    }

    @Test
    public void aMapPastItsCapacityDropsTheOldestEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2: the third completed URI drops the oldest, whose file is deleted and reported
        // through the listener with ok true.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + (ok ? " deleted" : " kept")));
        String oldest = "http://example.invalid/1.mp3";
        File file = new File(map.getFilePath(oldest));
        // Only the oldest entry gets a real file, so its deletion can be checked.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1 });
        map.setCompleted(oldest, true);
        map.setCompleted("http://example.invalid/2.mp3", true);
        map.setCompleted("http://example.invalid/3.mp3", true);

        // The deletion is reported asynchronously; the loop idles the main looper and waits up to
        // 2 s.
        for (int i = 0; i < 200 && deleted.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(oldest + " deleted"), deleted);
        assertFalse(file.exists());
        assertFalse(map.contains(oldest));
        assertTrue(map.contains("http://example.invalid/3.mp3"));
    }
}
