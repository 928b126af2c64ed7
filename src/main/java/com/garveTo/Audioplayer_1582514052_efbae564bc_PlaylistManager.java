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

/**
 * PlaylistManager loads, expands and saves a <code>Playlist</code>.<p>
 *
 * Upon completion of each of these operations this class broadcasts an intent through the
 * <code>LocalBroadcastManager</code>. The actions start with the prefix returned by
 * <code>getActionPrefix</code>:
 * <ul>
 * <li>broadcast.ERROR</li>
 * <li>broadcast.PLAYLIST_LOADED</li>
 * <li>broadcast.PLAYLIST_NOT_LOADED</li>
 * <li>broadcast.PLAYLIST_EXPANDED</li>
 * <li>broadcast.PLAYLIST_SAVED</li>
 * </ul>
 * Ongoing loads and expansions can be cancelled by starting the service with the cancel action.
 *
 * @see Playlist
 */
public class Audioplayer_1582514052_efbae564bc_PlaylistManager extends IntentService {

    /**
     * The current status of the <code>Playlist</code> managed by this PlaylistManager.
     * This value is persisted via SharedPreferences.
     *
     * @see #getStatus(ContextWrapper)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The currently loaded <code>Playlist</code> instance or <code>null</code> if no playlist
     * has been loaded.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Flag that indicates whether the running operations shall be cancelled (<code>true</code>)
     * or not (<code>false</code>). It is set when the service receives the cancel action.
     */
    private volatile boolean cancelled;
    
    /**
     * The <code>LocalBroadcastManager</code> that is used to pass the results within this application.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * The <code>PlaylistLoader</code> that loads or saves the playlist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * The <code>PlaylistExpander</code> that expands the playlist.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    public  Audioplayer_1582514052_efbae564bc_PlaylistManager() {
        // IntentService uses this name for its worker thread, on which onHandleIntent runs.
        super(Audioplayer_1582514052_efbae564bc_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Sets the currently loaded playlist.
     *
     * @param playlist the playlist to be set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives this service, which stops itself once its
        // queue is empty.
        currentPlaylist = playlist;
    }
    
    /**
     * @return the currently loaded <code>Playlist</code>
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Broadcasts stay inside this process. This must be set before any intent is handled,
        // because every result path broadcasts through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Cancel the loader and expander if they are active unless the playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader is left untouched, so only a pending or running load is
            // cancelled here. The expander is cancelled whatever the status.
            if (playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread rather than queued, so it takes effect while
        // the worker thread is still busy with an earlier intent. This is why the shared fields
        // are volatile.
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // This stops the service even if further intents are queued. onDestroy then repeats
            // the cancellation.
            stopSelf();
        }
        // The cancel intent is still queued and later reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action   = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // The status is persisted before validation, so getStatus reports LOADING while
                // the request is examined.
                setStatus(PlaylistStatus.LOADING);
                String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day
                // applies only when the extra is absent; createLoadIntent always passes 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty filename ends as ERROR_LOADING. A null name adds no filename
                // extra to the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Any cancel marker, whether the flag or either worker's state, makes the result
                // CANCELLED_LOADING even when a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before broadcasting, so receivers
                        // calling getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(intentPlaylistLoaded);
                    }
                } else {
                    Intent intentPlaylistNotLoaded = new Intent();
                    intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                // This is a snapshot of the static field. The expansion works on it even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // The id is kept for error broadcasts sent after the current playlist may have
                // been replaced.
                final String playlistId                    = playlist.id;
                
                Resources res = this.getResources();
                
                // Callers are expected to pass all four array ids; an absent extra reads as 0.
                int filesResId                  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId                 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId           = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId             = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                // A null filename passes the check below, so savePlaylist is reached and reports
                // ERROR_SAVING.
                String filename              = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saving is only requested for a non-empty filename
                boolean saveAfterExpanding  = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist expandedPlaylist   = null;
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                    
                if (playlist != null && res != null) {
                    // The expander is stored in the field so that onStartCommand and onDestroy can
                    // cancel it from the main thread.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] files          = res.getStringArray(filesResId);
                        String[] titles         = res.getStringArray(titlesResId);
                        String[] descriptions   = res.getStringArray(descriptionsResId);
                        String[] types          = res.getStringArray(trackTypesResId);
                        // These settings come from the source playlist, not from the intent.
                        playlistExpander.csvFilename              = playlist.csvFilename;
                        playlistExpander.lyricsIdFillPlaceholders = playlist.lyricsIdFillPlaceholders;
                        playlistExpander.lyricsCycle              = playlist.lyricsCycle;
                        playlistExpander.lyricsIdDefault          = playlist.lyricsIdDefault;
                        // Expansion runs synchronously on the worker thread and can be cancelled
                        // from the main thread while it runs.
                        expandedPlaylist        = playlistExpander.expand(files, titles, descriptions, types).build();
                    }
                }
                
                // Cancellation is checked before the result, so a cancelled expansion is reported
                // as cancelled even if it built a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which becomes the current one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(intentPlaylistExpanded);
                    }
                    // The save runs after the EXPANDED broadcast and sends its own SAVED or ERROR
                    // broadcast. The status moves on from EXPANDED to SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If none is loaded, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand() for details
            }
        }
    }
    
    
    /**
     * Loads the playlist stored under the given <code>filename</code>.
     *
     * @param filename the name of the file that contains the playlist.
     * @param maxAgeMilliSecs the maximum accepted age of the stored playlist, no limit if not positive
     * @return the loaded <code>Playlist</code> or <code>null</code> on error, cancelling or a stale playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // A new loader is made per load and published in the field, so a cancel always reaches the
        // active one.
        playlistLoader  = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        
        if (playlistLoader == null) {
            return playlist;
        }
        
        try {
            // Determine age difference
            long timeMillisCurrent  = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            
            // Load playlist if not cancelled
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // Cancelled, which the caller reports, or failed
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: with a one-day limit of 86,400,000 ms, a file modified 90,000,000 ms
                // ago is STALE. A negative difference, meaning a timestamp in the future, is also
                // STALE unless the limit is 0 or less, which disables it.
                long diffMilliSecsValue = (timeMillisCurrent - playlistLoader.lastModified);
                if (maxAgeMilliSecs <= 0 || (diffMilliSecsValue >= 0 && diffMilliSecsValue <= maxAgeMilliSecs)) {
                    // The playlist is read only after the age check passes.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    /**
     * Saves the playlist and always ends with a SAVED or ERROR broadcast. A null playlist or a
     * null or empty filename gives ERROR_SAVING without touching the loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Set again because the expand path arrives here with EXPANDED. onDestroy relies on SAVING
        // to leave the loader running.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader  = new Playlist.PlaylistLoader(playlist);
        
        if (playlistLoader == null) {
            return;
        }
        
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sets the given value as the current status and persists that value using preferences.
     *
     * @param status the status to be persisted
     */
    private void setStatus(PlaylistStatus status) {
        // Both copies are updated. The volatile field is read by onDestroy, and the stored
        // preference is read by getStatus from other components.
        this.status = status;
        storeStatus("STATUS", status);
    }
    
    /**
     * Stores the given status under the given key in the shared preferences. It can be retrieved by using
     * <code>getStatus(ContextWrapper)</code>.
     *
     * @param key the key under which the status is stored
     * @param status the status to be stored under the given key
     */
    private void storeStatus(final String key, PlaylistStatus status) {
        // This file name must match the one read in getStatus.
        String keySharedPreferences   = "com.garveTo.Audioplayer_1582514052_efbae564bc.PlaylistManager";
        SharedPreferences settings = getSharedPreferences(keySharedPreferences, Context.MODE_PRIVATE);
        
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so getStatus sees the value
                // once this returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Shortcut method to retrieve the status of this <code>PlaylistManager</code> through a context.<br>
     * The requested information is fetched from the <code>SharedPreferences</code> and it is updated
     * whenever <code>setStatus()</code> is called internally by the <code>PlaylistManager</code> instance.
     *
     * @param context the context to retrieve the data from
     * @see #setStatus(PlaylistStatus)
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status         = PlaylistStatus.UNKNOWN;
        String keySharedPreferences   = "com.garveTo.Audioplayer_1582514052_efbae564bc.PlaylistManager";
        SharedPreferences settings    = context.getSharedPreferences(keySharedPreferences, Context.MODE_PRIVATE);
        
        if (settings != null) {
            String key = "STATUS";
            if ( settings.contains(key) ) {
                // valueOf throws IllegalArgumentException for a name that is no longer a constant.
                // Renaming PlaylistStatus constants therefore breaks reading values stored
                // earlier.
                status = PlaylistStatus.valueOf( settings.getString(key, PlaylistStatus.UNKNOWN.name()) );
            }
        }
        
        return status;
    }
    
    /**
     * Convenience method to check for an expanding process to be running.
     *
     * @param context the context to access the <code>SharedPreferences</code>
     * @return <code>true</code> if expansion is running <code>false</code> otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted value, which stays EXPANDING until setStatus records another
        // status.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Convenience method that checks for either a loading or an expanding process to be running.
     *
     * @param context the context to access the <code>SharedPreferences</code>
     * @return <code>true</code> if either a loading or an expanding process is active <code>false</code> 
     * otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Convenience method that checks for either a saving or an expanding process to be running.
     *
     * @param context the context to access the <code>SharedPreferences</code>
     * @return <code>true</code> if either a saving or an expanding process is active <code>false</code> 
     * otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Extra keys use this prefix, while actions and broadcasts use getActionPrefix. Sender and
     * receiver must use the same one.
     */
    static private final String PREFIX               = "com.garveTo.PlaylistManager";
    public static String getActionPrefix() {
        // Ends with a dot, so the action suffixes are appended directly.
        return "com.garveTo.Audioplayer_1582514052_efbae564bc.PlaylistManager."; }
    static private final String ACTION_LOAD           = getActionPrefix() + "action.LOAD";
    static private final String ACTION_EXPAND         = getActionPrefix() + "action.EXPAND";
    static private final String ACTION_SAVE           = getActionPrefix() + "action.SAVE";
    static private final String ACTION_CANCEL         = getActionPrefix() + "action.CANCEL";
    
    // Keys of the extras of the handled and the broadcast intents.
    static private final String EXTRA_FILENAME                   = PREFIX + ".extra.FILENAME";
    static private final String EXTRA_MAX_AGE_MILLISECONDS       = PREFIX + ".extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_FILES_RES_ID               = PREFIX + ".extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID              = PREFIX + ".extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID        = PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID         = PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING       = PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    static private final String EXTRA_PLAYLIST_ID                = PREFIX + ".extra.PLAYLIST_ID";
    static private final String EXTRA_STATUS                     = PREFIX + ".extra.STATUS";
    
    /**
     * Broadcast every time a playlist has been loaded completely. The information about the loaded playlist
     * can be obtained from the `extras` of the <code>Intent</code>.
     */
    static private final String BROADCAST_PLAYLIST_LOADED        = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast every time loading has not produced a playlist, for example because it is stale
     * or was not found.
     */
    static private final String BROADCAST_PLAYLIST_NOT_LOADED    = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast every time a playlist has been expanded completely. The information about the expanded playlist
     * can be obtained from the `extras` of the <code>Intent</code>.
     */
    static private final String BROADCAST_PLAYLIST_EXPANDED      = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast every time a playlist has been saved completely. The information about the current playlist
     * can be obtained from the `extras` of the <code>Intent</code>.
     */
    static private final String BROADCAST_PLAYLIST_SAVED         = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast every time a loading, saving or expanding process has been cancelled or has failed. The
     * information about this case can be obtained from the `extras` of the <code>Intent</code>.
     */
    static private final String BROADCAST_ERROR                  = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Factory method to create an <code>Intent</code> to be passed to <code>Context.startService</code>
     * which will start a load process without an age limit.
     *
     * @param context the context to operate on
     * @param filename the name of the file that contains the playlist
     * @return the generated Intent for <code>startService</code>
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intentLoad = new Intent();
        intentLoad.setAction(ACTION_LOAD);
        // The explicit class makes the intent reach this service only.
        intentLoad.setClass(context, Audioplayer_1582514052_efbae564bc_PlaylistManager.class);
        intentLoad.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age limit, overriding the one-day default in onHandleIntent.
        intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intentLoad;
    }
    
    /**
     * Broadcasts an <code>Intent</code> with information about a saved playlist.
     */
    private void broadcastSaved(String filename) {
        Intent intentPlaylistSaved = new Intent();
        intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intentPlaylistSaved);
    }
    
    /**
     * Broadcasts an <code>Intent</code> with information about an occurred error.
     */
    private void broadcastError(String fileNameRetrieved, String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status first, so this carries the failure or cancel status.
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (fileNameRetrieved != null) {
            intentError.putExtra(EXTRA_FILENAME, fileNameRetrieved);
        }
        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intentError);
    }

}
