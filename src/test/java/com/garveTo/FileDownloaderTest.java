/*
 * Tests the download service against a loopback HTTP server, and the cache service that starts it.
 * Each request is started with startService and the started services are run; the test then reads
 * the recorded local broadcasts and the target file. A download reports DOWNLOADING, PROGRESS and
 * DOWNLOADED and leaves no ".part" file, and a directory target is named from the URL. An existing
 * file is kept without OVERWRITE, rejected types and failed statuses report ERROR, and a cancel
 * stops a download the server holds open. The cache-service tests cover a single download, the
 * already-in-cache reply, refusal without a network and cancelling a queued item; tearDown stops
 * each test's server.
 */
package com.garveTo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Extras and actions are spelled out in full, so a change to the names the service uses makes
     * these tests fail.
     */
    private static final String EXTRA = "com.garveTo.extra.";
    private static final String DOWNLOADING = "com.garveTo.FileDownloader.broadcast.DOWNLOADING";
    private static final String PROGRESS = "com.garveTo.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADED = "com.garveTo.FileDownloader.broadcast.DOWNLOADED";
    private static final String CANCELLED = "com.garveTo.FileDownloader.broadcast.CANCELLED";
    private static final String ERROR = "com.garveTo.FileDownloader.broadcast.ERROR";
    private static final int MB = 1024 * 1024;

    private Application app;
    private Broadcasts broadcasts;
    private LoopbackServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Broadcasts.reset();
        app = RuntimeEnvironment.getApplication();
        // Records only the downloader's five broadcasts; the cache-service tests add a recorder of
        // their own.
        broadcasts = new Broadcasts(DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR);
        server = new LoopbackServer();
        // Targets go under the app's files directory.
        dir = app.getFilesDir();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadsFileReportingProgress() throws Exception {
        byte[] body = bytes(3 * MB);
        File file = new File(dir, "song.mp3");

        run(request(server.serve("/a", 200, "audio/mpeg", body), file.getPath()));

        // For a 3 MB body exactly one PROGRESS broadcast is expected between DOWNLOADING and
        // DOWNLOADED.
        assertEquals(Arrays.asList(DOWNLOADING, PROGRESS, DOWNLOADED), broadcasts.actions());
        assertEquals(file.getAbsolutePath(), broadcasts.last(DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // Nothing with the .part suffix may be left once the file is complete.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void directoryTargetIsNamedFromUrl() throws Exception {
        byte[] body = bytes(1000);

        // The target is the directory itself. The file takes the last segment of the URL path,
        // track.mp3 from /music/track.mp3.
        run(request(server.serve("/music/track.mp3", 200, "audio/mpeg", body), dir.getPath()));

        File file = new File(dir, "track.mp3");
        assertEquals(file.getAbsolutePath(), broadcasts.last(DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        File file = new File(dir, "kept.mp3");
        Files.write(file.toPath(), bytes(10));
        // The existing file has 10 patterned bytes and the server offers 100 zero bytes, so any
        // overwrite would change the content.
        Intent intent = request(server.serve("/kept.mp3", 200, "audio/mpeg", new byte[100]), file.getPath());

        run(intent.putExtra(EXTRA + "OVERWRITE", false));

        // Without OVERWRITE the only broadcast is DOWNLOADED, with no DOWNLOADING or PROGRESS
        // before it.
        assertEquals(Collections.singletonList(DOWNLOADED), broadcasts.actions());
        assertArrayEquals(bytes(10), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unacceptableTypeAndFailedStatusReportError() throws Exception {
        // The content type carries a charset parameter, yet it must still match the unacceptable
        // text/html entry that request() adds.
        String html = server.serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        String missing = server.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        for (String url : new String[] {html, missing}) {
            File file = new File(dir, "out.mp3");
            // Cleared for each URL so last() and the DOWNLOADED check see only this run.
            broadcasts.received.clear();

            run(request(url, file.getPath()));

            Intent error = broadcasts.last(ERROR);
            // The URL is the assertion message, telling which of the two cases failed.
            assertNotNull(url, error);
            assertFalse(url, error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertNull(url, broadcasts.last(DOWNLOADED));
            assertFalse(url, file.exists());
            assertFalse(url, new File(file.getPath() + ".part").exists());
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The handler declares 6 MB, sends 3 MB, then waits up to 10 seconds for the latch before
        // sending the rest, which holds the download open mid-body. A write error after the client
        // stops reading is swallowed.
        String url = server.serve("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 6 * MB);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 * MB]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 * MB]);
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        });
        File file = new File(dir, "slow.mp3");
        Intent intent = request(url, file.getPath());
        // Robolectric creates the service, but its onHandleIntent runs on a thread of the test, so
        // the test thread stays free to send the cancel while the download is blocked.
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, intent).create();
        FileDownloader service = controller.get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();

        // Waiting for PROGRESS makes sure the download is running before it is cancelled.
        Broadcasts.await(() -> broadcasts.actions().contains(PROGRESS));
        // The cancel for the same URL arrives through onStartCommand, as a second start would,
        // while the worker is still inside onHandleIntent.
        service.onStartCommand(new Intent("com.garveTo.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // The server is released only after the cancel, so the body stays incomplete until the
        // service has been told to stop.
        release.countDown();
        // The join is bounded, so a download that ignores the cancel fails the isAlive check
        // instead of hanging the test.
        worker.join(10000);
        // the cancel intent also went to the service's own queue; let it be handled
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // Local broadcasts reach the recorder through the main looper, which await runs until
        // CANCELLED has arrived.
        Broadcasts.await(() -> broadcasts.actions().contains(CANCELLED));
        controller.destroy();

        assertFalse(worker.isAlive());
        assertFalse(broadcasts.actions().contains(DOWNLOADED));
        assertNull(broadcasts.last(ERROR));
        // A cancelled download leaves neither the target nor its .part file.
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void cacheServiceDownloadsItemOnce() throws Exception {
        // bindCacheService returns the bound cache service; a second recorder listens for its two
        // result broadcasts.
        AudioCacheService service = StartPlayer.bindCacheService(app);
        Broadcasts cache = new Broadcasts(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        byte[] body = bytes(5000);
        String url = server.serve("/cache/song.mp3", 200, "audio/mpeg", body);

        assertTrue(service.download(url));
        // Runs the downloader the cache service started, so the item is finished before it is
        // read.
        StartPlayer.serveStartedServices(app);

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertTrue(service.isDownloaded(url));
        assertArrayEquals(body, Files.readAllBytes(new File(item.filePath).toPath()));
        assertEquals(Collections.singletonList(AudioCacheService.BROADCAST_DOWNLOADED), cache.actions());

        // Asking again for a cached URL still returns true, but answers with ALREADY_IN_CACHE
        // instead of starting a downloader. The reply is awaited because it comes through the main
        // looper.
        assertTrue(service.download(url));
        Broadcasts.await(() -> cache.received.size() == 2);
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, cache.received.get(1).getAction());
        // No downloader start is queued for the cached URL, and the service has left the
        // foreground.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With true as its second argument, startDownload starts a downloader whose OVERWRITE
        // extra is true, even though the URL is cached.
        assertTrue(service.startDownload(url, true, false, null));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));
    }

    @Test
    public void cacheServiceRefusesDownloadWithoutNetwork() {
        AudioCacheService service = StartPlayer.bindCacheService(app);
        // Clearing the active network info leaves the service with no network: download returns
        // false and starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(service.download(server.serve("/x.mp3", 200, "audio/mpeg", new byte[1])));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheServiceCancelsQueuedDownload() {
        AudioCacheService service = StartPlayer.bindCacheService(app);
        String url = server.serve("/queued.mp3", 200, "audio/mpeg", new byte[1]);
        service.download(url);
        // The started downloader is not run here, so the item stays QUEUED.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).status);
        // Takes the download start off the queue so the next started service read is the cancel.
        shadowOf(app).getNextStartedService();

        service.cancelDownload(url);

        // Cancelling a queued item sends a CANCEL start to FileDownloader carrying the same
        // FROM_URI.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.garveTo.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        assertEquals(url, cancel.getStringExtra(EXTRA + "FROM_URI"));
    }

    /**
     * Every request lists text/html as unacceptable; putStringArrayListExtra takes an ArrayList,
     * hence the copy.
     */
    private Intent request(String url, String toPath) {
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", toPath)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
    }

    private void run(Intent intent) throws Exception {
        // Robolectric's startService only records the intent, so the service is run through
        // serveStartedServices.
        app.startService(intent);
        StartPlayer.serveStartedServices(app);
    }

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Varied bytes, so a truncated or shifted copy would not compare equal: byte 1 is 31.
            // The i / 251 term keeps the pattern from repeating every 256 bytes, since bytes 256
            // apart differ by 1 or 2.
            bytes[i] = (byte) (i * 31 + i / 251);
        }
        return bytes;
    }
}
