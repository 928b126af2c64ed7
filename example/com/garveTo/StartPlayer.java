package com.garveTo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Starts the player screen under Robolectric, which is its host here (README's start command).
 * Robolectric only records the services that the screen starts and binds, so this example does
 * the host's part: it registers AudioCacheService for the bind and hands each started intent to
 * the real service. The screen is started twice, as a user would: the first start builds the
 * playlist from the app's arrays and saves it, the second loads the saved file. With
 * -Dplaylist=FILE that playlist file is put in place first. A picture of the screen is written to
 * target/player-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp")
public class StartPlayer {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String playlistFile = System.getProperty("playlist");
        if (playlistFile != null && !playlistFile.isEmpty()) {
            Files.copy(Paths.get(playlistFile), app.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILE).toPath());
        }
        for (int start = 1; start <= 2; start++) {
            ActivityController<AudioPlayerActivity> screen = startScreen(app);
            Playlist playlist = PlaylistManager.getCurrentPlaylist();
            System.out.println("Start " + start + ": playlist " + PlaylistManager.readStatus(app) + ", tracks " + Arrays.toString(playlist.titles));
            if (start == 2) {
                View view = screen.get().getWindow().getDecorView();
                Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(picture));
                try (OutputStream out = new FileOutputStream("target/player-screen.png")) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture of the screen: target/player-screen.png");
            }
            screen.pause().stop().destroy();
        }
    }

    /**
     * Starts the screen and serves what it asks of the host.
     */
    static ActivityController<AudioPlayerActivity> startScreen(Application app) throws Exception {
        bindCacheService(app);
        ActivityController<AudioPlayerActivity> screen = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        serveStartedServices(app);
        return screen;
    }

    /**
     * Creates AudioCacheService and registers its binder for the screen's bind.
     */
    static AudioCacheService bindCacheService(Application app) {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /**
     * Hands each started intent to a new instance of its IntentService, which handles it and stops,
     * and delivers what they broadcast, until no intent is left.
     */
    static void serveStartedServices(Application app) throws ClassNotFoundException {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Robolectric records a bind as a start too; the bound service is served by its binder.
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().startCommand(0, 1).destroy();
            }
        }
    }
}
