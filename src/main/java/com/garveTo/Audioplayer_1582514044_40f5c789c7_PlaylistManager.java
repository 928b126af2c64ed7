/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by action,
 * keeps the loaded or expanded playlist in the static currentPlaylist, and notifies AudioService
 * as well as broadcast receivers. Every status change goes through setStatus, which stores the
 * enum name in private shared preferences so the static readStatus helpers can answer from any
 * component. A cancel intent is caught in onStartCommand on the main thread and marks the flag,
 * the loader and the expander as cancelled. The worker checks those flags after loading or
 * expanding finishes.
 */
package com.garveTo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582514044_40f5c789c7_PlaylistManager extends IntentService {
    /**
     * Action strings share the prefix returned by getActionPrefix. CANCEL is handled in
     * onStartCommand and has no branch in onHandleIntent.
     */
    private static final String ACTION_LOAD =
            "com.example.audioplayer.Audioplayer_1582514044_40f5c789c7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.example.audioplayer.Audioplayer_1582514044_40f5c789c7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.example.audioplayer.Audioplayer_1582514044_40f5c789c7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.example.audioplayer.Audioplayer_1582514044_40f5c789c7.PlaylistManager.action.CANCEL";

    /**
     * These are sent only through LocalBroadcastManager, so they reach receivers registered in
     * this process, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.example.audioplayer.Audioplayer_1582514044_40f5c789c7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.example.audioplayer.Audioplayer_1582514044_40f5c789c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.example.audioplayer.Audioplayer_1582514044_40f5c789c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.example.audioplayer.Audioplayer_1582514044_40f5c789c7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.example.audioplayer.Audioplayer_1582514044_40f5c789c7.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFS_KEY =
            "com.example.audioplayer.Audioplayer_1582514044_40f5c789c7.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so the last loaded or expanded playlist stays reachable through getCurrentPlaylist
     * after this instance is gone. EXPAND starts from it and a plain SAVE writes it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread,
     * while onHandleIntent replaces and runs them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Current status of this service, based on the result of the most recent expand/load/save operation.
     * Equal to PlaylistStatus.UNKNOWN if no expand/load/save operations have been performed; use
     * readStatus(ContextWrapper) to find out the persisted current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Indicates that a cancel request was received.  Once true, can never be reset.
     */
    private volatile boolean cancelled;

    /**
     * Runs on the worker thread, one intent at a time. An intent with a null or unknown action,
     * including CANCEL, falls through with no status change and no broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day. A value of 0 or less
                // turns the age check off.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist fileCopy = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load, whatever its result, so a cancel
                    // that arrives mid-load wins over a loaded playlist. The expander flag counts
                    // too, since one cancel request marks both.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (fileCopy != null) {
                            // broadcastPlaylistLoaded also makes this the current playlist.
                            broadcastPlaylistLoaded(fileCopy, filename);
                        } else {
                            // Status here is the one set by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastPlaylistNotLoaded(status, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once into a local, so the whole expansion uses one
                // playlist even if setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // A missing resource id defaults to 0 and is passed unchanged to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The empty-string test lets a null filename through, so this can be true with
                    // no target. In that case savePlaylist reports ERROR_SAVING after the expanded
                    // broadcast has gone out.
                    final boolean saveAfterExpanding =
                            !"".equals(targetFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point ends the request before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // expander is volatile
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] baseTitles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Playlist-level metadata is copied onto the expander, so the
                                // expanded playlist keeps the source's description, artwork,
                                // author and genre alongside what the four arrays supply.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;

                                // A null result from build leads to ERROR_EXPANDING below.
                                expandedPlaylist = expander
                                  .expand(filenames, baseTitles, descriptions, trackTypes)
                                  .build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel that interrupts expansion discards
                    // any result instead of publishing it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before receivers are notified and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // The save runs in this same call, so the status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, targetFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment. A null playlist or a missing
                // or empty filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns the playlist only when it loaded without cancellation or failure and is fresh
     * enough. Every other outcome returns null and leaves its reason in status, except a cancel
     * without failure, which leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // loader is volatile
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // now is taken before load runs, so the time spent loading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedAgeMillisecs = now - loader.lastModified;
                    // Example: with maxAgeMillisecs at 86,400,000 (one day), a file modified 25
                    // hours earlier has an age of 90,000,000 and is stale. A lastModified later
                    // than now gives a negative age and is also stale. With 0, as createLoadIntent
                    // sets, any age is accepted.
                    if (maxAgeMillisecs > 0
                            && (loadedAgeMillisecs < 0 || loadedAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Ends either in SAVED with a saved broadcast or in ERROR_SAVING with an error broadcast.
     * While the write runs the status is SAVING, which makes onDestroy leave the loader alone.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader with one wrapping this playlist, so a cancel request or
            // onDestroy now acts on the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Just drop through to handling of error status.
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Only the filename is sent, and broadcastError drops it when it is null.
            broadcastError(filename, null/*playlistId*/);
        }
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1582514044_40f5c789c7_PlaylistManager() {
        super("Audioplayer_1582514044_40f5c789c7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, and every broadcast helper depends on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is still pending or running is marked cancelled, but while the status is
        // SAVING the loader is left untouched.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset, so every later load or expand this instance handles reports
            // cancellation.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets other components read the playlist this service last published or was given.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every status change passes through here, so the in-memory and persisted values stay equal.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_KEY, newStatus);
    }

    private void persistStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is no longer an enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * These read the persisted status, not the live field, so a status left at EXPANDING by a
     * stopped service still reads as expanding.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
         || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, so receivers can filter on it. The
     * EXTRA_ keys do not share it.
     */
    public static String getActionPrefix() {
        return "com.example.audioplayer.Audioplayer_1582514044_40f5c789c7.PlaylistManager.";
    }

    /**
     * Sets the max age to 0, which turns off the staleness check, so a load started from this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1582514044_40f5c789c7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Sets the current playlist before sending, so a receiver calling getCurrentPlaylist sees the
     * loaded one. A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent broadcast_intent = new Intent();
            broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast_intent);
        }
    }

    /**
     * Carries the status name set by loadPlaylist, so receivers can tell STALE from NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(final PlaylistStatus newStatus, final String filename) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_STATUS, newStatus.name());
        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * Like the loaded broadcast, this updates currentPlaylist first and sends only the id. A null
     * playlist sends nothing.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast_intent = new Intent();
            broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast_intent);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * Attaches the status name from the last setStatus call, so the kind of failure is set by the
     * caller beforehand. A null filename or id is left out of the extras.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast_intent);
    }
}
