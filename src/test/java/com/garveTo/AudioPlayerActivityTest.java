/*
 * Robolectric tests of the player screen. Starting the screen either builds and saves a playlist
 * from the resource arrays or loads a playlist file. Tapping a track downloads it into the cache
 * from a loopback HTTP server, and long-pressing shows the cached file's tags in a dialog, or a
 * toast when the read takes too long. Helpers write a JSON playlist into app storage before the
 * screen starts, mark a URL as downloaded in the cache map as a finished download would, and read
 * tracks and dialog text back from the RecyclerView that is the first child of the content view.
 * setUp clears process-wide state that would otherwise carry over between tests, and tearDown
 * clears the metadata given to the retriever shadow.
 */
package com.garveTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Broadcasts.reset();
        // setCurrentPlaylist is a static call, so a playlist left by an earlier test would still
        // be current when the screen starts.
        PlaylistManager.setCurrentPlaylist(null);
        // The cache map registered under the screen's cache file is static too; cache() reads it
        // back through getCacheMap after the screen has started.
        AudioCacheService.registerCacheMap(AudioPlayerActivity.CACHE_FILE, null);
    }

    @After
    public void tearDown() {
        // Metadata added with addMetadata stays in the shadow across tests until reset.
        ShadowMediaMetadataRetriever.reset();
    }

    @Test
    public void startBuildsThePlaylistFromTheArraysThenLoadsTheSavedFile() throws Exception {
        AudioPlayerActivity screen = StartPlayer.startScreen(app).get();
        // No playlist file was written, so the first start is expected to end in status SAVED and
        // show the three titles that the resource arrays give.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        assertEquals("Morning River Evening", shownTracks(screen));

        // A second start, now with the file the first one saved, is expected to report FRESH and
        // hold exactly the files of the track_files array.
        StartPlayer.startScreen(app);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertArrayEquals(app.getResources().getStringArray(R.array.track_files), PlaylistManager.getCurrentPlaylist().files);
    }

    @Test
    public void tapDownloadsTheTrackOfAPlaylistFileIntoTheCache() throws Exception {
        // The bytes need not be audio; the test only checks that they reach the cache file
        // unchanged.
        byte[] audio = "not really audio".getBytes();
        try (LoopbackServer server = new LoopbackServer()) {
            String url = server.serve("/song.mp3", 200, "audio/mpeg", audio);
            AudioPlayerActivity screen = startWith("Song", url);
            assertEquals("Song", shownTracks(screen));

            grid(screen).getChildAt(0).performClick();
            // The checks below need the download that the tap asked for to be finished, so the
            // started services are run here.
            StartPlayer.serveStartedServices(app);

            assertTrue(screen.cacheService.isDownloaded(url));
            assertArrayEquals(audio, Files.readAllBytes(new File(screen.cacheService.getFilePath(url)).toPath()));
        }
    }

    @Test
    @Config(qualifiers = "w1080dp")
    public void columnsFitTheWidth() {
        // The view is laid out 2160 pixels wide before the manager is attached by hand, so it has
        // a width when the count is computed. With a default of 3, the expected count is 6.
        RecyclerView recyclerView = new RecyclerView(app);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(app, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.layout(0, 0, 2160, 100);
        layoutManager.onAttachedToWindow(recyclerView);
        assertEquals(6, layoutManager.getSpanCount());
        // attached again, the count is computed from the default once more
        layoutManager.onDetachedFromWindow(recyclerView, null);
        layoutManager.onAttachedToWindow(recyclerView);
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    public void gridDropsItsAdapterWhenDetached() throws Exception {
        // The URL is never fetched. Only the grid's reaction to being removed from its parent,
        // which detaches it from the window, is checked.
        RecyclerView grid = grid(startWith("Song", "http://localhost/song.mp3"));
        ((ViewGroup) grid.getParent()).removeView(grid);
        assertNull(grid.getAdapter());
    }

    @Test
    public void glideFindsGlideConfigurationThroughTheManifest() {
        boolean found = false;
        for (GlideModule module : new ManifestParser(app).parse()) {
            // found stays true once any module parsed from the manifest's meta-data is a
            // GlideConfiguration.
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
    }

    @Test
    public void longPressShowsTheTagsOfTheCachedFile() throws Exception {
        AudioPlayerActivity screen = startWith("Song", "http://localhost/song.mp3");
        // No download takes place: cache() creates an empty file and marks the URL downloaded, and
        // the shadow retriever answers with the tags registered for that path.
        String path = cache("http://localhost/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");

        // The message has one line each for title, artist, album, genre and URL, in that order.
        assertEquals("Song\nArtist\nAlbum\nGenre\nhttp://localhost/song.mp3", trackInfo(screen));
    }

    @Test
    public void trackInfoWithoutTagsOrWithoutUrl() throws Exception {
        AudioPlayerActivity screen = startWith("Song", "http://localhost/song.mp3", "Silence", "");
        // With nothing cached for the first track, its three tag lines are empty: Song, three
        // empty lines, then the URL.
        assertEquals("Song\n\n\n\nhttp://localhost/song.mp3", trackInfo(screen));

        // The second track has an empty URL, and its dialog is checked straight after the long
        // press without waiting. The message begins with the no-URL text and a blank line, then
        // Silence followed by four newlines for three empty tags and the empty URL.
        grid(screen).getChildAt(1).performLongClick();
        assertEquals(2, (int) shadowOf(screen).getLastShownDialogId());
        assertEquals(screen.getString(R.string.track_has_no_url) + "\n\nSilence\n\n\n\n", dialogMessage());
    }

    @Test
    public void aReadThatOutlastsTheTimeOutGivesTheToast() throws Exception {
        AudioPlayerActivity screen = startWith("Song", "http://localhost/song.mp3");
        CountDownLatch busy = new CountDownLatch(1);
        // A task waiting on the latch occupies AsyncTask's default serial executor, so work queued
        // behind it there cannot run until the latch opens.
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching the exception clears.
                Thread.currentThread().interrupt();
            }
        });
        try {
            grid(screen).getChildAt(0).performLongClick();
            // Advancing the main looper's clock by exactly the timeout lets the screen's time-out
            // fire while the read is still held up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioPlayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Dialog id 3 must not have been shown after the time-out.
            assertNull(shadowOf(screen).getDialogById(3));
        } finally {
            // Opened in finally so the blocked background thread ends even when an assertion
            // fails.
            busy.countDown();
        }
    }

    @Test
    public void theVariantScreenShowsTheYear() throws Exception {
        writePlaylist("Song", "http://localhost/song.mp3");
        // Unlike startWith, the screen is built directly by Robolectric with setup(). The cache
        // service is bound before it, and the services the screen started are run after it.
        StartPlayer.bindCacheService(app);
        AudioPlayerActivity screen = Robolectric.buildActivity(Audioplayer_1582514051_41f4d92766.class).setup().get();
        StartPlayer.serveStartedServices(app);
        String path = cache("http://localhost/song.mp3");
        // The year is the only tag given. The variant is expected to put it on the fourth line,
        // where the base screen shows the genre, with the artist and album lines empty.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        assertEquals("Song\n\n\n1999\nhttp://localhost/song.mp3", trackInfo(screen));
    }

    /**
     * Starts the screen with a playlist file of the given titles and URLs.
     */
    private AudioPlayerActivity startWith(String... titlesAndUrls) throws Exception {
        writePlaylist(titlesAndUrls);
        return StartPlayer.startScreen(app).get();
    }

    private void writePlaylist(String... titlesAndUrls) throws Exception {
        StringBuilder titles = new StringBuilder();
        StringBuilder files = new StringBuilder();
        StringBuilder others = new StringBuilder();
        // Arguments come in title, URL pairs; an odd count makes the i + 1 read throw
        // ArrayIndexOutOfBoundsException. Values go into the JSON as they are, so they must not
        // hold quotes or backslashes.
        for (int i = 0; i < titlesAndUrls.length; i += 2) {
            String comma = i > 0 ? "," : "";
            titles.append(comma).append('"').append(titlesAndUrls[i]).append('"');
            files.append(comma).append('"').append(titlesAndUrls[i + 1]).append('"');
            // Descriptions and track types get one empty string per track so all four arrays have
            // the same length. For (Song, url) this gives titles [Song], files [url], descriptions
            // [""] and trackTypes [""].
            others.append(comma).append("\"\"");
        }
        String json = "{\"id\":\"test\",\"title\":\"Test\",\"titles\":[" + titles + "],\"files\":[" + files
                + "],\"descriptions\":[" + others + "],\"trackTypes\":[" + others + "]}";
        // Mode 0 is MODE_PRIVATE, which replaces any file of that name from an earlier write.
        try (FileOutputStream out = app.openFileOutput(AudioPlayerActivity.PLAYLIST_FILE, 0)) {
            out.write(json.getBytes());
        }
    }

    /**
     * Puts a file of the URL into the screen's cache, as a finished download does.
     */
    private String cache(String url) throws Exception {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioPlayerActivity.CACHE_FILE);
        // An empty file is created at the path generateFilePath gives for the URL, then recorded
        // under that URL together with the downloaded flag.
        File file = new File(cacheMap.generateFilePath(url));
        file.createNewFile();
        cacheMap.setFilePath(url, file.getPath());
        cacheMap.setDownloaded(url, true);
        return file.getPath();
    }

    /**
     * Long-presses the first track and waits for dialog 2.
     */
    private String trackInfo(AudioPlayerActivity screen) throws Exception {
        grid(screen).getChildAt(0).performLongClick();
        // The tag read ends on another thread, so the main looper is idled until dialog 2 has been
        // shown. Comparing from Integer.valueOf(2) keeps the check false, rather than throwing,
        // while no dialog id has been recorded.
        Broadcasts.await(() -> Integer.valueOf(2).equals(shadowOf(screen).getLastShownDialogId()));
        return dialogMessage();
    }

    private static String dialogMessage() {
        // Takes the latest AlertDialog shown in the application, whichever screen showed it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    private static RecyclerView grid(AudioPlayerActivity screen) {
        // The grid is expected to be the first child of the content view; any other view there
        // fails the cast.
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String shownTracks(AudioPlayerActivity screen) {
        RecyclerView grid = grid(screen);
        StringBuilder shown = new StringBuilder();
        // Only the children the RecyclerView has laid out are read, each expected to be a
        // TextView, joined with single spaces.
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.append(i > 0 ? " " : "").append(((TextView) grid.getChildAt(i)).getText());
        }
        return shown.toString();
    }
}
