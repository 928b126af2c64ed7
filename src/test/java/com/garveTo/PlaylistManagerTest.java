/*
 * Tests the playlist service and its two variants,
 * Audioplayer_1582514044_40f5c789c7_PlaylistManager and
 * Audioplayer_1582514052_efbae564bc_PlaylistManager. Each test starts a manager with intents, runs
 * the started services and checks the local broadcasts, the current playlist and the saved file.
 * Covered are loading a saved file, a missing or stale file, expanding from resource arrays and
 * saving, save errors, the status read after a run, a round trip of every Playlist field through
 * PlaylistLoader, files that hold no playlist, and cancellation. Variants are reached by
 * reflection: the action prefix comes from getActionPrefix and extra keys from static fields
 * looked up by name, since the variants name the max-age extra differently.
 */
package com.garveTo;

import static com.garveTo.PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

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
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private Application app;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        Broadcasts.reset();
        app = RuntimeEnvironment.getApplication();
        // reset() is also the @After method, so the static playlists of all three managers and
        // AudioService.playlist are cleared both before and after each test.
        reset();
        // Records the base manager's broadcasts only; variant broadcasts carry their own prefixes
        // and get recorders of their own.
        broadcasts = new Broadcasts(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
    }

    @After
    public void reset() {
        setCurrentPlaylist(null);
        Audioplayer_1582514044_40f5c789c7_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1582514052_efbae564bc_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    @Test
    public void savedPlaylistLoads() throws Exception {
        save(playlist("p1"), "p1.json");
        serve(createLoadIntent(app, "p1.json"));
        // Loading a saved file sends only PLAYLIST_LOADED, carrying the playlist id.
        assertEquals(Arrays.asList(BROADCAST_PLAYLIST_LOADED), broadcasts.actions());
        assertEquals("p1", broadcasts.last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("p1", getCurrentPlaylist().id);
        assertArrayEquals(new String[] {"Intro"}, getCurrentPlaylist().titles);
        // The loaded playlist is also handed to AudioService as the very same object.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        serve(createLoadIntent(app, "none.json"));
        assertEquals(Arrays.asList(BROADCAST_PLAYLIST_NOT_LOADED), broadcasts.actions());
        // A missing file ends in PLAYLIST_NOT_LOADED with status NOT_FOUND, not in an error.
        assertEquals("NOT_FOUND", broadcasts.last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void fileOlderOrNewerThanMaxAgeIsStale() throws Exception {
        save(playlist("old"), "old.json");
        File file = app.getFileStreamPath("old.json");
        // With a maximum age of 3,600,000 ms (one hour), a file modified 7,200,000 ms before now
        // is two hours old, and one modified two hours ahead lies in the future; both must be
        // reported STALE.
        for (long shift : new long[] {-7200000L, 7200000L}) {
            assertTrue(file.setLastModified(System.currentTimeMillis() + shift));
            serve(createLoadIntent(app, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 3600000L));
            assertEquals("STALE", broadcasts.last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        }
        // One broadcast per attempt, and neither attempt sets a playlist anywhere.
        assertEquals(2, broadcasts.received.size());
        assertNull(getCurrentPlaylist());
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandAppendsArraysThenSaves() throws Exception {
        setCurrentPlaylist(playlist("default"));
        // Expanding appends the three tracks of the resource arrays to the one-track current
        // playlist, then saves it because expand() turns on EXTRA_SAVE_AFTER_EXPANDING.
        serve(expand(PlaylistManager.class, "x.json"));
        assertEquals(Arrays.asList(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED), broadcasts.actions());
        String[] all = {"Intro", "Morning", "River", "Evening"};
        assertArrayEquals(all, getCurrentPlaylist().titles);
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        Playlist loaded = loadFile("x.json");
        assertEquals("default", loaded.id);
        assertArrayEquals(all, loaded.titles);
        // The saved file keeps the current playlist's id; the array tracks follow the original
        // one, each with type audio.
        assertEquals("https://audio.example.invalid/evening.mp3", loaded.files[3]);
        assertArrayEquals(new String[] {"intro", "audio", "audio", "audio"}, loaded.trackTypes);
    }

    @Test
    public void saveWithoutPlaylistOrFileNameIsError() throws Exception {
        // The first SAVE names a file but has no current playlist, and the second has a playlist
        // but no file name. Both must fail with ERROR_SAVING and write nothing.
        serve(new Intent(getActionPrefix() + "action.SAVE", null, app, PlaylistManager.class).putExtra(EXTRA_FILENAME, "s.json"));
        setCurrentPlaylist(playlist("p"));
        serve(new Intent(getActionPrefix() + "action.SAVE", null, app, PlaylistManager.class));
        assertEquals(Arrays.asList(BROADCAST_ERROR, BROADCAST_ERROR), broadcasts.actions());
        for (Intent error : broadcasts.received) {
            assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA_STATUS));
        }
        assertFalse(app.getFileStreamPath("s.json").exists());
    }

    @Test
    public void statusIsReadAfterServiceIsGone() throws Exception {
        // Before any run the stored status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        // "{}" parses as JSON but holds no playlist, so the load ends in ERROR_LOADING.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        serve(createLoadIntent(app, "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
        // Once a run ends, none of the in-progress checks may still report work.
        assertFalse(isExpanding(app) || isLoadingOrExpanding(app) || isSavingOrExpanding(app));
        setCurrentPlaylist(playlist("p"));
        // An empty file name with saving turned off leaves the status at EXPANDED.
        serve(expand(PlaylistManager.class, "").putExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        assertEquals(PlaylistStatus.EXPANDED, readStatus(app));
        assertFalse(isExpanding(app) || isLoadingOrExpanding(app) || isSavingOrExpanding(app));
    }

    @Test
    public void everyFieldRoundTrips() throws Exception {
        // Every field gets a distinct value, so a swapped or dropped field shows in the
        // comparison. genre is left unset and must come back null.
        Playlist p = new Playlist("id1", "Title");
        p.files = new String[] {"f1", "f2"};
        p.titles = new String[] {"A", "B"};
        p.descriptions = new String[] {"d1", "d2"};
        p.trackTypes = new String[] {"t1", "t2"};
        p.description = "desc";
        p.artwork = "art";
        p.author = "me";
        p.csvFilename = "lyrics.csv";
        p.lyricsIdFillPlaceholders = true;
        p.lyricsCycle = true;
        p.lyricsIdDefault = "L0";
        save(p, "all.json");
        Playlist q = loadFile("all.json");
        assertEquals(Arrays.asList("id1", "Title", "desc", "art", "me", "lyrics.csv", "L0"),
                Arrays.asList(q.id, q.title, q.description, q.artwork, q.author, q.csvFilename, q.lyricsIdDefault));
        assertArrayEquals(new String[][] {p.files, p.titles, p.descriptions, p.trackTypes},
                new String[][] {q.files, q.titles, q.descriptions, q.trackTypes});
        assertTrue(q.lyricsIdFillPlaceholders && q.lyricsCycle);
        assertNull(q.genre);
    }

    @Test
    public void fileThatIsNoPlaylistFailsAndIsNotLoaded() throws Exception {
        // A JSON array and an empty object both make the loader fail without throwing, and
        // getPlaylist then returns null.
        for (String text : new String[] {"[]", "{}"}) {
            Files.write(app.getFileStreamPath("bad.json").toPath(), text.getBytes(StandardCharsets.UTF_8));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "bad.json");
            assertTrue(text, loader.hasFailed());
            assertNull(text, loader.getPlaylist(app));
        }
        // A loader that failed without an exception ends the load as ERROR_LOADING, in each manager.
        for (Class<?> c : Arrays.asList(PlaylistManager.class, Audioplayer_1582514044_40f5c789c7_PlaylistManager.class,
                Audioplayer_1582514052_efbae564bc_PlaylistManager.class)) {
            // Each manager is addressed through its own action prefix and extra keys, read by
            // reflection.
            String prefix = (String) c.getMethod("getActionPrefix").invoke(null);
            Broadcasts got = new Broadcasts(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            serve(new Intent(prefix + "action.LOAD", null, app, c).putExtra(extra(c, "EXTRA_FILENAME"), "bad.json"));
            // The first broadcast this recorder got must carry ERROR_LOADING.
            assertEquals(c.getName(), "ERROR_LOADING", got.received.get(0).getStringExtra(extra(c, "EXTRA_STATUS")));
        }
        // The base recorder saw only the base manager's NOT_LOADED, so the variants' broadcasts
        // use other action names.
        assertEquals(Arrays.asList(BROADCAST_PLAYLIST_NOT_LOADED), broadcasts.actions());
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancelledLoaderAndExpanderStop() throws Exception {
        save(playlist("p"), "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Setting the state to CANCELLED before load makes the load stop without a playlist.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(app, "p.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        expander.titles = new String[] {"Intro"};
        // An expander cancelled before expand leaves its titles unchanged; the Added track is not
        // appended.
        expander.cancel();
        expander.expand(new String[] {"f"}, new String[] {"Added"}, new String[] {"d"}, new String[] {"t"});
        assertTrue(expander.isCancelled());
        assertArrayEquals(new String[] {"Intro"}, expander.titles);
    }

    @Test
    public void cancelThenLoadOnSameInstanceIsCancelledLoading() throws Exception {
        save(playlist("p"), "p.json");
        // Robolectric creates the service, but it is driven by hand, so the cancel and the load
        // reach the same instance.
        ServiceController<PlaylistManager> controller = Robolectric.buildService(PlaylistManager.class).create();
        PlaylistManager manager = controller.get();
        // The cancel goes through onStartCommand and the load straight to onHandleIntent on the
        // test thread. The load must then end in an ERROR with CANCELLED_LOADING rather than load
        // the file.
        manager.onStartCommand(new Intent(getActionPrefix() + "action.CANCEL", null, app, PlaylistManager.class), 0, 1);
        manager.onHandleIntent(createLoadIntent(app, "p.json"));
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper is
        // idled before the broadcasts are read.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(BROADCAST_ERROR), broadcasts.actions());
        assertEquals("CANCELLED_LOADING", broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(getCurrentPlaylist());
        controller.destroy();
    }

    @Test
    public void variant40f5ExpandsSavesAndLoadsBack() throws Exception {
        Audioplayer_1582514044_40f5c789c7_PlaylistManager.setCurrentPlaylist(new Playlist("v1", "Variant"));
        // The expected broadcasts, prefix removed, are expanded, saved, then loaded; this variant
        // names its max-age extra EXTRA_MAX_AGE_MILLISECS.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"),
                expandSaveLoad(Audioplayer_1582514044_40f5c789c7_PlaylistManager.class, "EXTRA_MAX_AGE_MILLISECS",
                        () -> Audioplayer_1582514044_40f5c789c7_PlaylistManager.setCurrentPlaylist(null)));
        assertLoadedBack(Audioplayer_1582514044_40f5c789c7_PlaylistManager.getCurrentPlaylist(), "v1");
    }

    @Test
    public void variantEfbaExpandsSavesAndLoadsBack() throws Exception {
        Audioplayer_1582514052_efbae564bc_PlaylistManager.setCurrentPlaylist(new Playlist("v2", "Variant"));
        // Same sequence for the other variant, whose max-age extra is EXTRA_MAX_AGE_MILLISECONDS.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"),
                expandSaveLoad(Audioplayer_1582514052_efbae564bc_PlaylistManager.class, "EXTRA_MAX_AGE_MILLISECONDS",
                        () -> Audioplayer_1582514052_efbae564bc_PlaylistManager.setCurrentPlaylist(null)));
        assertLoadedBack(Audioplayer_1582514052_efbae564bc_PlaylistManager.getCurrentPlaylist(), "v2");
    }

    /** Expands and saves the current playlist, checks that AudioService holds it, clears it, loads the file back; returns the broadcasts. */
    private List<String> expandSaveLoad(Class<?> c, String maxAge, Runnable clear) throws Exception {
        String prefix = (String) c.getMethod("getActionPrefix").invoke(null);
        // Actions are the prefix, then broadcast., then a name; stripping the first two parts
        // turns prefix + broadcast.PLAYLIST_SAVED into PLAYLIST_SAVED.
        String b = prefix + "broadcast.";
        Broadcasts got = new Broadcasts(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED",
                b + "PLAYLIST_SAVED", b + "ERROR");
        serve(expand(c, "v.json"));
        // Checked right after expanding, before clear removes the playlist the manager holds.
        assertSame(c.getDeclaredMethod("getCurrentPlaylist").invoke(null), AudioService.playlist);
        // With the playlist cleared, the loaded-back result can come only from the file.
        clear.run();
        serve(new Intent(prefix + "action.LOAD", null, app, c).putExtra(extra(c, "EXTRA_FILENAME"), "v.json")
                .putExtra(extra(c, maxAge), 3600000L));
        List<String> names = new ArrayList<>();
        for (String action : got.actions()) {
            names.add(action.substring(b.length()));
        }
        return names;
    }

    private static void assertLoadedBack(Playlist loaded, String id) {
        assertEquals(Arrays.asList(id, "Variant"), Arrays.asList(loaded.id, loaded.title));
        // The variant playlists start with no tracks, so after expanding they hold only the three
        // array tracks.
        assertArrayEquals(new String[] {"Morning", "River", "Evening"}, loaded.titles);
        assertEquals(3, loaded.files.length);
    }

    private static String extra(Class<?> c, String name) throws Exception {
        // getDeclaredField finds the field even when it is not public. setAccessible allows
        // reading it, and field.get(null) reads it as a static field.
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    private Intent expand(Class<?> c, String file) throws Exception {
        String prefix = (String) c.getMethod("getActionPrefix").invoke(null);
        // Passes the four array resources and the file name, with saving after expanding turned
        // on.
        return new Intent(prefix + "action.EXPAND", null, app, c).putExtra(extra(c, "EXTRA_FILES_RES_ID"), R.array.track_files)
                .putExtra(extra(c, "EXTRA_TITLES_RES_ID"), R.array.track_titles)
                .putExtra(extra(c, "EXTRA_DESCRIPTIONS_RES_ID"), R.array.track_descriptions)
                .putExtra(extra(c, "EXTRA_TRACK_TYPES_RES_ID"), R.array.track_types)
                .putExtra(extra(c, "EXTRA_FILENAME"), file).putExtra(extra(c, "EXTRA_SAVE_AFTER_EXPANDING"), true);
    }

    private static Playlist playlist(String id) {
        Playlist p = new Playlist(id, "Title");
        // A one-track playlist whose four arrays all have length 1.
        p.files = new String[] {"https://audio.example.invalid/intro.mp3"};
        p.titles = new String[] {"Intro"};
        p.descriptions = new String[] {"first"};
        p.trackTypes = new String[] {"intro"};
        return p;
    }

    private void save(Playlist p, String name) throws Exception {
        // A PlaylistLoader built with a playlist writes it to the named app file.
        new Playlist.PlaylistLoader(p).save(app, name);
    }

    private Playlist loadFile(String name) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // getPlaylist returns null when the load failed.
        loader.load(app, name);
        return loader.getPlaylist(app);
    }

    private void serve(Intent intent) throws Exception {
        // Robolectric's startService only records the intent, so serveStartedServices is needed
        // for the service to handle it.
        app.startService(intent);
        StartPlayer.serveStartedServices(app);
    }
}
