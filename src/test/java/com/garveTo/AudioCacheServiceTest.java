/*
 * Tests AudioCacheService and AudioCacheMap under Robolectric. Each test creates the service anew
 * and drives it through onStartCommand, selectFile and local broadcasts. It then runs whatever
 * services were started through StartPlayer.serveStartedServices and checks three things: the
 * broadcasts that Broadcasts recorded, the service's items, and cache files written or read back
 * with a fresh AudioCacheMap. Cache files sit in the app's private files and audio files in the
 * service's cache directory, and no two tests share a cache file name.
 */
package com.garveTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String SONG = "http://audio.example.invalid/song.mp3";
    private static final String OTHER = "http://audio.example.invalid/other.mp3";
    /**
     * The saved broadcast's action, written out here; setUp listens for it together with four of
     * the service's broadcast constants.
     */
    private static final String SAVED = "com.garveTo.AudioCache.broadcast.SAVED";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // Broadcasts.reset runs before the new Broadcasts is built, which registers for the five
        // actions this class asserts on.
        Broadcasts.reset();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        broadcasts = new Broadcasts(SAVED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_DOWNLOADED);
    }

    @After
    public void tearDown() {
        // Destroying the controller runs the service's onDestroy, so each test ends with its
        // service torn down.
        controller.destroy();
    }

    @Test
    public void saveCacheWritesItemsToFile() throws Exception {
        // The QUEUED status is only in memory until the save below; reading the file back proves
        // it was written out.
        service.setStatus(SONG, CacheItem.CacheState.QUEUED);

        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "save1.json");
        serve();

        assertEquals("save1.json", broadcasts.last(SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheMap saved = read("save1.json");
        assertEquals(CacheItem.CacheState.QUEUED, saved.getStatus(SONG));
    }

    @Test
    public void loadCacheAppliesCurrentFileAndMissingFileGivesError() throws Exception {
        // No load2.json exists yet, so the only broadcast received is one error.
        service.selectFile("load2.json");
        serve();
        assertEquals(List.of(AudioCacheService.BROADCAST_ERROR), broadcasts.actions());

        // The load action carries no file name, so it loads the file selected before; that
        // selection outlived the failed load.
        write("load2.json", SONG, null);
        start(AudioCacheService.ACTION_LOAD_CACHE);
        serve();

        assertEquals("load2.json", broadcasts.last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(SONG).status);
    }

    @Test
    public void selectFileSavesOutgoingCacheAndLoadsChosenFile() throws Exception {
        write("first3.json", SONG, null);
        write("second3.json", OTHER, null);
        service.selectFile("first3.json");
        serve();
        service.setStatus(SONG, CacheItem.CacheState.QUEUED);

        // Selecting another file first saves the outgoing cache under its old name, including the
        // QUEUED change made after loading, and then swaps in the chosen file's items.
        service.selectFile("second3.json");
        serve();

        assertEquals("first3.json", broadcasts.last(SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItem.CacheState.QUEUED, read("first3.json").getStatus(SONG));
        assertEquals("second3.json", broadcasts.last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.containsItem(OTHER));
        assertFalse(service.containsItem(SONG));
    }

    @Test
    public void firstSelectedFileKeepsItemsGatheredBefore() throws Exception {
        write("first7.json", OTHER, null);
        service.setStatus(SONG, CacheItem.CacheState.QUEUED);

        // Unlike a later switch, the first selection keeps items set before it: SONG is present
        // both before and after the load runs.
        service.selectFile("first7.json");
        assertTrue(service.containsItem(SONG));
        serve();

        assertTrue(service.containsItem(SONG));
        assertTrue(service.containsItem(OTHER));
    }

    @Test
    public void mergeAndDeleteCacheTakesInOldFileAndDeletesIt() throws Exception {
        write("current4.json", SONG, null);
        File old = write("old4.json", OTHER, null);
        service.selectFile("current4.json");
        serve();

        // The old file's items join the current ones, and the old file's removal is polled for
        // with Broadcasts.await rather than expected right after serve.
        service.mergeAndDeleteCache("old4.json");
        serve();
        Broadcasts.await(() -> !old.exists());

        assertTrue(service.containsItem(SONG));
        assertTrue(service.containsItem(OTHER));
        // The merged cache is the one saved under the current file's name.
        start(AudioCacheService.ACTION_SAVE_CACHE);
        serve();
        assertTrue(read("current4.json").containsItem(OTHER));
    }

    @Test
    public void deleteRemovesDownloadedFileAndResetsItem() throws Exception {
        File audio = audioFile("song.mp3");
        write("delete5.json", SONG, audio.getPath());
        service.selectFile("delete5.json");
        serve();

        // The deleted broadcast is awaited instead of served, and afterwards the audio file is
        // gone and the item is back to READY and not downloaded.
        start(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, SONG);
        Broadcasts.await(() -> broadcasts.last(AudioCacheService.BROADCAST_DELETED) != null);

        assertFalse(audio.exists());
        assertEquals(SONG, broadcasts.last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(SONG).status);
        assertFalse(service.isDownloaded(SONG));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        write("other6.json", OTHER, null);
        String path = new File(service.getCacheDirectory(), "song.mp3").getPath();
        // A downloader broadcast naming a cache file other than the selected one, where no file is
        // selected at all.
        Intent downloaded = new Intent("com.garveTo.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, SONG)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, path)
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other6.json");

        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        serve();

        // That file gains SONG as downloaded at the given path and keeps its own OTHER. The
        // service still rebroadcasts the key and path, yet its own items never gain SONG.
        AudioCacheMap other = read("other6.json");
        assertTrue(other.containsItem(OTHER));
        assertTrue(other.isDownloaded(SONG));
        assertEquals(path, other.getFilePath(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(SONG));
        Intent done = broadcasts.last(AudioCacheService.BROADCAST_DOWNLOADED);
        assertEquals(SONG, done.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(service.containsItem(SONG));
    }

    @Test
    public void downloadEndingAfterAnotherFileWasSelectedIsNoLongerPending() throws Exception {
        // Both ending actions run through the same steps, and their file names carry the action
        // name so the two rounds share no file.
        for (String end : new String[] {"ERROR", "CANCELLED"}) {
            service.selectFile(end + "-a.json");
            serve();
            assertTrue(service.download(SONG));
            // download starts a service; clearing the list keeps serve from running it, so only
            // the broadcast below ends the download.
            shadowOf(app).clearStartedServices();
            service.selectFile(end + "-b.json");
            serve();

            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.garveTo.FileDownloader.broadcast." + end)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, SONG)
                    .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, end + "-a.json"));
            // LocalBroadcastManager delivers through the main looper, so idling it runs the
            // receivers before the asserts. The download must stop pending and leave the
            // foreground even though its file is no longer selected.
            ShadowLooper.idleMainLooper();

            assertFalse(end, service.isPending(SONG));
            assertTrue(end, shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void setItemSetsStatus() {
        // The status goes in as the enum's name. The test asserts with no serve step, so the item
        // is set within onStartCommand itself.
        start(AudioCacheService.ACTION_SET_ITEM, AudioCacheService.EXTRA_FROM_URI, SONG,
                AudioCacheService.EXTRA_STATUS, "CANCELLED");

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(SONG).status);
    }

    @Test
    public void evictionDropsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        File song = audioFile("song.mp3");
        File other = audioFile("other.mp3");
        List<String> results = new ArrayList<>();
        // Capacity 2, with a listener that records each eviction as key, path and success.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> results.add(uri + " " + path + " " + success));
        map.setFilePath(SONG, song.getPath());
        map.setDownloaded(SONG, true);
        map.setFilePath(OTHER, other.getPath());
        map.setDownloaded(OTHER, true);
        // Reading SONG makes it the most recently used. The third item then brings the count to 3,
        // over the capacity of 2, so OTHER is evicted and its file deleted, and success arrives
        // later, hence the await.
        map.getStatus(SONG);

        map.setStatus("http://audio.example.invalid/third.mp3", CacheItem.CacheState.QUEUED);
        Broadcasts.await(() -> !results.isEmpty());

        assertEquals(List.of(OTHER + " " + other.getPath() + " true"), results);
        assertFalse(other.exists());
        assertTrue(song.exists());
        assertFalse(map.containsItem(OTHER));
        assertTrue(map.containsItem(SONG));
    }

    @Test
    public void saveIsStartedOnlyWhenChangedAndNotTwiceForSameFile() throws Exception {
        Intent onlyIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "changed9.json")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // With nothing changed since creation, an only-if-changed save starts no service.
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertEquals(0, startedServices());

        service.setStatus(SONG, CacheItem.CacheState.QUEUED);
        // After a change, the only-if-changed request and an explicit save for the same file
        // together count as just 1 started service.
        service.onStartCommand(onlyIfChanged, 0, 1);
        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "changed9.json");
        assertEquals(1, startedServices());

        serve();
        assertNotNull(broadcasts.last(SAVED));
        // Once serve has confirmed the save, asking again starts nothing.
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertEquals(0, startedServices());

        // Changes and saves are told apart by their times: a later change needs a new save.
        // The service reads the real clock, so real time has to pass after the confirmed save.
        long saved = System.currentTimeMillis();
        Broadcasts.await(() -> System.currentTimeMillis() > saved);
        service.setStatus(SONG, CacheItem.CacheState.DOWNLOADING);
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertEquals(1, startedServices());
    }

    @Test
    public void loadFinishingAfterAnotherFileWasSelectedIsDropped() throws Exception {
        write("late10.json", SONG, null);
        write("chosen10.json", OTHER, null);

        // Two selections in a row before any serve: only chosen10.json gets a loaded broadcast,
        // late10's SONG never enters, and late10.json still holds SONG afterwards.
        service.selectFile("late10.json");
        service.selectFile("chosen10.json");
        serve();

        assertEquals(List.of("chosen10.json"), loadedFiles());
        assertFalse(service.containsItem(SONG));
        assertTrue(service.containsItem(OTHER));
        assertTrue(read("late10.json").containsItem(SONG));
    }

    @Test
    public void cacheFileThatIsNoCacheGivesError() throws Exception {
        // One well-formed item next to one with an unknown status and missing fields.
        String item = "{\"key\":\"" + SONG + "\",\"status\":\"READY\",\"progress\":0,\"downloaded\":false,\"path\":\"\"}";
        writeText("garbage11.json", "[" + item + ",{\"key\":\"x\",\"status\":\"LOST\"}]");

        service.selectFile("garbage11.json");
        serve();
        // The whole file is refused, so even the well-formed SONG is not taken in.
        assertFalse(service.containsItem(SONG));

        writeText("garbage11.json", "no cache");
        start(AudioCacheService.ACTION_LOAD_CACHE);
        serve();
        // Exactly two errors and no loaded broadcast: one for the bad item and one for text that
        // is not JSON.
        assertEquals(List.of(AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_ERROR), broadcasts.actions());
    }

    @Test
    public void generateFilePathAvoidsPathsOfFilesAndItems() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // song-1.mp3 is taken only by an item's path, while song.mp3 and song-2.mp3 exist as
        // files, so the first free name is song-3.mp3.
        map.setFilePath(SONG, new File(service.getCacheDirectory(), "song-1.mp3").getPath());
        audioFile("song.mp3");
        audioFile("song-2.mp3");

        // The host differs from SONG's, so only the last path segment decides the name.
        String path = map.generateFilePath("http://mirror.example.invalid/song.mp3");

        assertEquals(new File(service.getCacheDirectory(), "song-3.mp3").getPath(), path);
    }

    /**
     * Extras come as alternating name and value strings, so the list must have an even length.
     */
    private void start(String action, String... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Runs the services started so far; the counts in the save test are 0 after it.
     */
    private void serve() throws Exception {
        StartPlayer.serveStartedServices(app);
    }

    private int startedServices() {
        return shadowOf(app).getAllStartedServices().size();
    }

    /**
     * Gathers the file name of every loaded broadcast, in the order they were received.
     */
    private List<String> loadedFiles() {
        List<String> files = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
                files.add(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
            }
        }
        return files;
    }

    /**
     * Writes a cache file holding one DOWNLOADED item, downloaded to path unless that is null.
     */
    private File write(String name, String key, String path) throws IOException {
        // Capacity 10 with no eviction listener; the item is DOWNLOADED whether or not a path is
        // given.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        if (path != null) {
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
        }
        File file = app.getFileStreamPath(name);
        map.write(file);
        return file;
    }

    private void writeText(String name, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath(name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private AudioCacheMap read(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.read(app.getFileStreamPath(name));
        return map;
    }

    /**
     * createNewFile must return true, so the test fails if the file already exists.
     */
    private File audioFile(String name) throws IOException {
        File file = new File(service.getCacheDirectory(), name);
        assertTrue(file.createNewFile());
        return file;
    }
}
