/*
 * Robolectric tests of FileDownloader against a local TestHttpServer that serves a 5 MB audio/mpeg
 * body. Each test builds a service from a request intent carrying FROM_URI and TO_PATH extras,
 * sends further intents such as cancels to the same controller, and checks the action sequence
 * recorded by Broadcasts together with the files left in a downloads folder. Cancel tests rely on
 * /slow/ transfers staying open until server.release().
 */
package com.lorvedex.ratihpurwasihterbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Action and extra names are spelled out as literals, so a renamed action or extra fails these
     * tests.
     */
    private static final String PREFIX = "com.lorvedex.ratihpurwasihterbaik.FileDownloader.";
    private static final String EXTRA = "com.lorvedex.ratihpurwasihterbaik.extra.";
    private static final String DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    private static final String PROGRESS = PREFIX + "broadcast.PROGRESS";
    private static final String DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    private static final String CANCELLED = PREFIX + "broadcast.CANCELLED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    // More than the 2 MB progress chunk, so a progress call falls inside the transfer.
    private final byte[] body = TestHttpServer.bytes(5 * 1024 * 1024);
    private Context context;
    private TestHttpServer server;
    private Broadcasts broadcasts;
    private File folder;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new TestHttpServer(body, "audio/mpeg");
        broadcasts = new Broadcasts(DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR);
        folder = new File(context.getFilesDir(), "downloads");
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        broadcasts.close();
        server.close();
    }

    /**
     * Minimal request with source URL and target path; each test adds any other extras itself.
     */
    private Intent request(String url, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "TO_PATH", to.getPath());
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Each call builds a fresh service instance and delivers the intent with start id 1.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsToAFileAndIntoAFolder() throws Exception {
        File target = new File(folder, "track.mp3");
        start(request(server.url("/audio/one.mp3"), target));

        Intent downloaded = broadcasts.await(DOWNLOADED);
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // 5 MB in 2 MB chunks gives progress at about 2 MB and 4 MB, then the final call at 5 MB:
        // three PROGRESS broadcasts.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        Intent progress = broadcasts.first(PROGRESS);
        // TOTAL_BYTES carries the length the server announced.
        assertEquals(body.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
        // No .part file remains after the rename onto the target.
        assertFalse(new File(target.getPath() + UrlDownloader.TEMP_SUFFIX).exists());

        broadcasts.received.clear();
        // A folder as TO_PATH makes the downloader name the file after the URL's last segment,
        // two.mp3, and report the absolute path.
        start(request(server.url("/audio/two.mp3"), folder));
        File named = new File(folder, "two.mp3");
        assertEquals(named.getAbsolutePath(), broadcasts.await(DOWNLOADING).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(named.getAbsolutePath(), broadcasts.await(DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(named.toPath()));
    }

    @Test
    public void keepsAnExistingFileWhenOverwriteIsOff() throws Exception {
        File target = new File(folder, "kept.mp3");
        Files.write(target.toPath(), new byte[] { 1, 2, 3 });
        Intent intent = request(server.url("/audio/kept.mp3"), target);
        // With OVERWRITE false an existing target is reported DOWNLOADED at once, without any
        // request or DOWNLOADING broadcast, and its bytes stay 1, 2, 3.
        intent.putExtra(EXTRA + "OVERWRITE", false);
        start(intent);

        assertEquals(target.getAbsolutePath(), broadcasts.await(DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(target.toPath()));
        assertEquals(0, server.requests.get());
        assertNull(broadcasts.first(DOWNLOADING));
    }

    @Test
    public void refusedAnswersEndInErrorWithNoFile() {
        File page = new File(folder, "page.mp3");
        Intent intent = request(server.url("/page.mp3"), page);
        // Listing text/html as unacceptable makes the /page.mp3 answer fail with a message naming
        // that type and leave no file.
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);
        start(intent);
        assertTrue(broadcasts.await(ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(page.exists());

        broadcasts.received.clear();
        File missing = new File(folder, "missing.mp3");
        // A 404 for /missing.mp3 is an error too, with the status code in the message.
        start(request(server.url("/missing.mp3"), missing));
        assertTrue(broadcasts.await(ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(missing.exists());
        assertNull(broadcasts.first(DOWNLOADED));
    }

    @Test
    public void aRequestWithoutItsPathsIsAnError() {
        // FROM_URI without TO_PATH, and then an intent with no extras at all, both end in the
        // invalid-parameters error string.
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", server.url("/audio/one.mp3"));
        start(intent);

        assertEquals(context.getString(R.string.error_invalid_parameters),
            broadcasts.await(ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        broadcasts.received.clear();
        start(new Intent(context, FileDownloader.class));
        assertEquals(context.getString(R.string.error_invalid_parameters),
            broadcasts.await(ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        File target = new File(folder, "slow.mp3");
        String url = server.url("/slow/slow.mp3");
        Intent intent = request(url, target);
        // The download is stamped 2000 so that cancels can be compared against it.
        intent.putExtra(EXTRA + "TIMESTAMP", 2000L);
        ServiceController<FileDownloader> controller = start(intent);
        broadcasts.await(PROGRESS);

        // A cancel issued before the download started is ignored.
        Intent stale = new Intent(PREFIX + "action.CANCEL", null, context, FileDownloader.class);
        stale.putExtra(EXTRA + "FROM_URI", url);
        stale.putExtra(EXTRA + "TIMESTAMP", 1000L);
        controller.withIntent(stale).startCommand(0, 2);
        assertNull(broadcasts.first(CANCELLED));

        // Stamped 3000, later than the download's 2000, so this copy of the same cancel does stop
        // it and reports the URL.
        Intent cancel = new Intent(stale).putExtra(EXTRA + "TIMESTAMP", 3000L);
        controller.withIntent(cancel).startCommand(0, 3);
        assertEquals(url, broadcasts.await(CANCELLED).getStringExtra(EXTRA + "FROM_URI"));
        // The service stopped itself: the host destroys it, dropping the queued cancel intent.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // After destroy, releasing the server lets the still running transfer reach its next
        // progress call and broadcast CANCELLED again.
        controller.destroy();
        server.release();
        // Cleared so the second CANCELLED, and the absence of DOWNLOADED and ERROR, are checked on
        // the transfer's own end.
        broadcasts.received.clear();

        broadcasts.await(CANCELLED);
        assertNull(broadcasts.first(DOWNLOADED));
        assertNull(broadcasts.first(ERROR));
        // A stopped transfer never renames onto the target, so no file is left.
        assertFalse(target.exists());
    }

    @Test
    public void aCancelForAnotherUriLeavesTheDownloadsAlone() throws Exception {
        File target = new File(folder, "running.mp3");
        ServiceController<FileDownloader> controller = start(request(server.url("/slow/running.mp3"), target));
        broadcasts.await(PROGRESS);

        // A cancel for a URI that is neither running nor requested: the running download must
        // continue.
        Intent other = new Intent(PREFIX + "action.CANCEL", null, context, FileDownloader.class);
        other.putExtra(EXTRA + "FROM_URI", server.url("/audio/queued.mp3"));
        controller.withIntent(other).startCommand(0, 2);
        File next = new File(folder, "next.mp3");
        // next.mp3 is queued behind the cancel in the same service.
        controller.withIntent(request(server.url("/audio/next.mp3"), next)).startCommand(0, 3);
        server.release();

        // The cancel waits in the queue between the two downloads.
        Host.runUntil(() -> Collections.frequency(broadcasts.actions(), "DOWNLOADED") == 2);
        // Both transfers finish, the running file holds the full body, and no CANCELLED or ERROR
        // was sent.
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertNull(broadcasts.first(CANCELLED));
        assertNull(broadcasts.first(ERROR));
    }

    @Test
    public void aCancelWithoutAUriStopsWhateverIsRunning() {
        File target = new File(folder, "bare.mp3");
        String url = server.url("/slow/bare.mp3");
        ServiceController<FileDownloader> controller = start(request(url, target));
        broadcasts.await(PROGRESS);

        // A cancel with no FROM_URI stops the current download, and CANCELLED names that
        // download's URL.
        controller.withIntent(new Intent(PREFIX + "action.CANCEL", null, context, FileDownloader.class)).startCommand(0, 2);
        assertEquals(url, broadcasts.await(CANCELLED).getStringExtra(EXTRA + "FROM_URI"));
        controller.destroy();
        server.release();
        broadcasts.received.clear();

        // The transfer itself still reports CANCELLED after release and leaves no target file.
        broadcasts.await(CANCELLED);
        assertNull(broadcasts.first(DOWNLOADED));
        assertFalse(target.exists());
    }
}
