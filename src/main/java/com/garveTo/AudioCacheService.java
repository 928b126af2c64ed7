/*
 * Keeps an in-memory map of audio items keyed by URI, downloads their files through a separate
 * downloader service, and writes or reads the whole map to named cache files through saver and
 * loader services. Requests arrive as intents in onStartCommand or as direct calls through the
 * binder, and every worker reports back by local broadcast to one of four inner receivers, which
 * update item states, the pending-download set and the foreground count, then re-broadcast events
 * for the app. A static registry keyed by file name hands maps to and from the workers. The shared
 * fields currentFileName, savingFileName, loadingFileName and queuedFileName stop duplicate saves
 * and loads, and lastChangeTime against lastSaveTime decides whether a save is due.
 */
package com.garveTo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The four receivers are registered in onCreate and unregistered in onDestroy, so worker results
 * are only handled while the service instance exists.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Used both to listen for worker broadcasts and to send this service's own events; both
     * directions stay inside the app process.
     */
    LocalBroadcastManager localBroadcaster;


    /**
     * Keys of downloads in flight. Created lazily by addPendingDownload and set back to null by
     * removePending once empty, so isPending must treat null as "none pending". A pending key
     * makes startDownload return true at once, with no second notification raise and no second
     * downloader.
     */
    private Set<String> pendingDownloads;
    /**
     * Compared with lastChangeTime in needsSave. Set only when the saver confirms a save of
     * savingFileName, to the time that save was started.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time at which the running save started; the saver receiver copies it into
     * lastSaveTime only on a confirmed save.
     */
    private long savingStartTime;
    /**
     * Bumped by every status change and by each finished load or merge; needsSave treats the cache
     * as dirty while this is later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file whose map is this.cache, or empty before any selection. Save and load
     * requests without a file name fall back to it, and downloads are tagged with it so the
     * receivers can tell whether a result belongs to the current file.
     */
    private String currentFileName = "";
    /**
     * A file whose load waits for the running save to end; the saver receiver loads it on any save
     * outcome, and loadCache or a finished load of that file clears it.
     */
    private String queuedFileName = "";
    /**
     * File the saver is writing, "" when idle. startSaving skips a new request for this same name,
     * and the saver receiver ignores broadcasts naming any other file.
     */
    private String savingFileName;
    /**
     * File the loader is reading, "" when idle; loadCache skips a repeat request for it, and
     * cancel and error broadcasts are handled only when they name it.
     */
    private String loadingFileName;

    /**
     * The active map. switchCurrentFile and mergeIntoCache may replace it with a map from the
     * registry, and onDestroy sets it to null, which is why the public accessors check for null.
     */
    private AudioCacheMap cache;
    /**
     * Static, so every component in the process sees the same registry; the ConcurrentHashMap is
     * created on first registration, and lookups before that return null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of outstanding foreground raises; decrementForeground never lets it go below zero and
     * drops the notification when it reaches zero.
     */
    private int foregroundCount;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Capacity argument for each AudioCacheMap this service creates, in onCreate and in
     * switchCurrentFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification must name an existing channel; this id matches the one
        // getNotificationBuilder passes, so the download notification can be posted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel); // The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Sets the directory shared by all maps before the first map is created below; getDir
        // creates it if absent.
        AudioCacheMap.cacheDirectory = getDir("audio_cache", Context.MODE_PRIVATE).getAbsolutePath();
        ConnectivityChecker.setContext(this);

        // A map is created only when none, or the shared placeholder map, is in place; the status
        // callback is then bound in either case so every change marks the cache dirty and is
        // broadcast.
        if (this.cache == null || this.cache == AudioCacheMap.NULL_CACHE_MAP) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        this.cache.statusCallback = cacheStatusCallback;


        // Each receiver is guarded by a null check so it is registered once; onDestroy nulls it
        // again after unregistering.
        if (this.downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.garveTo.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.garveTo.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.garveTo.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.garveTo.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.garveTo.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.localBroadcaster.registerReceiver(downloaderReceiver, fileDownloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter cacheSaverFilter = new IntentFilter("com.garveTo.AudioCacheSaver.broadcast.SAVED");
            cacheSaverFilter.addAction("com.garveTo.AudioCacheSaver.broadcast.CANCELLED");
            cacheSaverFilter.addAction("com.garveTo.AudioCacheSaver.broadcast.ERROR");
            cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.localBroadcaster.registerReceiver(saverReceiver, cacheSaverFilter);
                // Starting from "" lets the equals checks in startSaving and the saver receiver
                // run without a null test.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter cacheLoaderFilter = new IntentFilter("com.garveTo.AudioCacheLoader.broadcast.LOADED");
            cacheLoaderFilter.addAction("com.garveTo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheLoaderFilter.addAction("com.garveTo.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoaderFilter.addAction("com.garveTo.AudioCacheLoader.broadcast.ERROR");
            cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.localBroadcaster.registerReceiver(loaderReceiver, cacheLoaderFilter);
                // Same reason as for savingFileName: loadCache compares against this field with
                // equals.
                this.loadingFileName = "";
            }
        }

        // Results for downloads that finished after their cache file stopped being current, sent
        // by the updater started in startUpdater.
        if (this.updaterReceiver == null) {
            IntentFilter cacheUpdaterFilter = new IntentFilter("com.garveTo.AudioCacheUpdater.broadcast.SAVED");
            cacheUpdaterFilter.addAction("com.garveTo.AudioCacheUpdater.broadcast.CANCELLED");
            cacheUpdaterFilter.addAction("com.garveTo.AudioCacheUpdater.broadcast.ERROR");
            cacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                this.localBroadcaster.registerReceiver(updaterReceiver, cacheUpdaterFilter);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; every branch returns START_NOT_STICKY, so the system
        // does not recreate the service after killing it unless new intents are pending.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to the current file; when both are empty the
            // empty name reaches startSaving, which does nothing.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            // With EXTRA_ONLY_IF_CHANGED the save runs only while lastChangeTime is later than
            // lastSaveTime; otherwise it always runs.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                if (this.needsSave()) {
                    this.saveCache(fileName);
                }
            } else {
                this.saveCache(fileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            this.loadCache(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // The status extra must be the exact name of a CacheState constant, since Enum.valueOf
            // throws for any other string or for null.
            this.setStatus(intent.getStringExtra(EXTRA_FROM_URI), CacheItem.CacheState.valueOf(intent.getStringExtra(EXTRA_STATUS)));
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The PendingIntent is passed through to the downloader and fired when the file
            // arrives, if autoplay is set.
            this.startDownload(uri, intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), pendingIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result of deleteCache is not reported back to the sender of the intent.
            this.deleteCache(uri);
        }
        return START_NOT_STICKY;
    }



    /**
     * Called when the foreground count reaches zero and from onDestroy; it writes the current file
     * only when dirty, and does nothing while currentFileName is empty because startSaving rejects
     * empty names.
     */
    private void saveIfChanged() {
        if (this.needsSave()) {
            this.startSaving(this.currentFileName, this.cache);
        }
    }

    private void saveCache(String fileName) {
        this.startSaving(fileName, this.cache);
    }

    /**
     * Registers the map under the file name before starting the saver, so getCacheMap returns it
     * under the same name the intent carries. A request for a different file while a save runs
     * still starts; savingFileName then tracks only the latest, and broadcasts for the earlier
     * save are ignored.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                // don't start another save action if this file is already being saved
                if (!fileName.equals(this.savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    registerCacheMap(fileName, cacheMap);
                    intent.putExtra(EXTRA_FILENAME, fileName);

                    this.savingFileName = fileName;
                    // This start time, not the end time, later becomes lastSaveTime, so a change
                    // made while the saver is writing still counts as unsaved.
                    this.savingStartTime = System.currentTimeMillis();
                    // ContextCompat starts a foreground service from API 26 and a plain service
                    // before that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * The result comes back as a loader broadcast handled by AudioCacheLoaderReceiver, which
     * clears loadingFileName on load, cancel or error.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // don't start another load action if this file is already being loaded
            if (!fileName.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);

                this.loadingFileName = fileName;
                this.startService(intent);
                // Starting the queued file now means the saver receiver will not load it a second
                // time when the running save ends.
                if (fileName.equals(this.queuedFileName)) {
                    this.queuedFileName = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry for the key, and a null or empty key is ignored; the newest map
     * for a key replaces any earlier one.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap cacheMap = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(key);
        }
        return cacheMap;
    }

    /**
     * Asks the loader to read fileName with EXTRA_MERGE_AND_DELETE set; the loader receiver then
     * calls mergeIntoCache, which folds that file into the current map and deletes it. Files
     * flagged by markNotFound, stored as "notfound_" plus the name, are skipped, as is the current
     * file.
     */
    public final void mergeAndDeleteCache(String fileName) {

        if (fileName.length() > 0) {
            boolean fileNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if (prefs != null) {
                    fileNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }

                if (!fileNotFound) {
                    if (!fileName.equals(this.currentFileName)) {
                        Intent intent = new Intent(this, AudioCacheLoader.class);
                        intent.putExtra(EXTRA_FILENAME, fileName);
                        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                        this.startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Makes fileName the current cache file. With no map registered for it, a new map becomes
     * current at once and the file loads in the background. With a registered map, its callbacks
     * are rebound to this service. If immediateLoad is set, the outgoing items are merged into the
     * new or registered map.
     */
    private void switchCurrentFile(String fileName, boolean immediateLoad) {
        AudioCacheMap cacheMap = getCacheMap(fileName);

        // With no registered map, the new map becomes current at once and loadCache starts the
        // loader. When the loader reports LOADED for this same current name, the receiver calls
        // this method again, now finding the map registered below.
        if (cacheMap == null) {
            AudioCacheMap outgoing = this.cache;
            this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            if (immediateLoad && outgoing != null) {
                // The outgoing items are copied in before the map is registered and loaded, so
                // they appear in the new file at once.
                this.cache.mergeFrom(outgoing);
            }
            this.cache.statusCallback = cacheStatusCallback;
            registerCacheMap(fileName, this.cache);
            this.loadCache(fileName);
        } else {
            // Rebinding makes deletes and status changes from the adopted map report through this
            // service's callbacks.
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusCallback = cacheStatusCallback;
            if (immediateLoad) {
                if (this.cache != null) {
                    // Skips merging a map into itself, which happens when the loader's LOADED
                    // broadcast re-enters here for the map registered above.
                    if (cacheMap != this.cache) {
                        cacheMap.mergeFrom(this.cache);
                    }
                }
            }
            this.cache = cacheMap;
        }
        // The name changes only after this.cache points at the matching map, so currentFileName
        // and cache stay paired.
        this.currentFileName = fileName;
    }

    /**
     * Selecting the current name does nothing. With no current name yet, the present items are
     * carried into the new file. Otherwise the outgoing map is registered and saved under its old
     * name before switching without a merge. Example: current "a", select "b": map registered as
     * "a", save of "a" started, a fresh map becomes current for "b" and the loader starts reading
     * "b".
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchCurrentFile(fileName, true);
                    return;
                }
                registerCacheMap(this.currentFileName, this.cache);
                this.saveCache(this.currentFileName);
            }
            this.switchCurrentFile(fileName, false);
        }
    }






    private boolean needsSave() {
        // Strictly later: both times start at zero, so a fresh service sees nothing to save until
        // a status change or load bumps lastChangeTime.
        return this.lastChangeTime > this.lastSaveTime;
    }











    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        if (this.pendingDownloads == null || key == null) {
            return false;
        }
        return pendingDownloads.contains(key);
    }


    /**
     * Built once and reused, so each caller overwrites the content text and progress; the channel
     * id "audio_cache" matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }


    /**
     * Every call raises the count and reposts under the same notification id, so one notification
     * stands for all running downloads.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts a download without overwrite, autoplay or a PendingIntent; the boolean is the same as
     * from startDownload.
     */
    public final boolean download(String key) {
        return this.startDownload(key, false, false, null);
    }
    /**
     * Returns true when the key is already pending, is already cached with its file present, or
     * its download was started. Returns false for a missing cache, a null or empty key, or no
     * connection. The foreground notification is raised before these checks, and lowered again
     * when no download is started.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked before raising the notification, so a repeated request for a pending key changes
        // no count.
        if (this.isPending(key)) {
            return true;
        }
        // Raised before any check; every return path that starts no downloader lowers it again
        // through decrementForeground.
        this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
        if (this.cache != null && key != null && key.length() > 0) {
            // Without overwrite, a key marked downloaded whose file still exists is reported as
            // already in cache. If the file was removed from disk, execution falls through and the
            // key is downloaded again.
            if (!overwrite && this.cache.isDownloaded(key)) {
                String toPath = this.cache.getFilePath(key);
                if (new File(toPath).exists()) {
                    this.cache.setStatus(key, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(key, toPath);
                    this.decrementForeground();
                    return true;
                }
            }
            // Without a connection the item keeps its state and no downloader starts.
            if (!ConnectivityChecker.isAvailable()) {
                this.decrementForeground();
                return false;
            }
            // Going through the map fires the status callback, which marks the cache dirty and
            // broadcasts the QUEUED state.
            this.cache.setStatus(key, CacheItem.CacheState.QUEUED);

            // The directory is created before a path inside it is generated; the new path is
            // stored in the map, then read back for the intent.
            new File(this.cache.getCacheDirectory()).mkdirs();
            String path = this.cache.generateFilePath(key);
            this.cache.setFilePath(key, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, key);
            intent.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(key));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Tags the download with the current file name; the receiver compares it with
            // currentFileName at arrival to decide whether the result goes to this map directly or
            // through the updater.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            intent.putExtra(EXTRA_OVERWRITE, overwrite);
            // text/html is passed to the downloader as the only listed unacceptable type.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            this.startService(intent);
            // Marked pending only after the downloader is started; the downloader receiver's
            // terminal broadcasts remove it.
            this.addPendingDownload(key);
        } else {
            this.decrementForeground();
            return false;
        }
        return true;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request; the downloader's CANCELLED
     * broadcast then sets the state and releases the pending key and foreground count.
     */
    public final void cancelDownload(String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = this.cache.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.garveTo.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * Requires a connection and an item marked downloaded. Returns true once a delete has started,
     * or when the path is empty or the file is already gone; then no DELETED broadcast is sent.
     * The real delete runs asynchronously in FileDeleteTask.
     */
    public final boolean deleteCache(String key) {
        if (this.cache != null && key != null && key.length() > 0 && ConnectivityChecker.isAvailable()
                && this.cache.isDownloaded(key)) {
            final String path = this.cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                // Reads the cache field when the callback runs, so it updates
                                // whichever map is current at that moment.
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // File already gone: only the map entry is reset, with no broadcast.
                    AudioCacheService.this.cache.setDownloaded(key, false);
                    AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getCacheDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        // Without a map, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    public final boolean containsItem(String uri) {
        if (this.cache != null) {
            return this.cache.containsItem(uri);
        }
        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (this.cache != null) {
            return this.cache.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Pinning is stored through the map's downloaded flag.
     */
    public final void setPinned(String uri, boolean pinned) {
        if (this.cache != null) {
            this.cache.setDownloaded(uri, pinned);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(uri, progress, status);
        }
    }

    /**
     * The set is dropped once empty; isPending and addPendingDownload handle the null that
     * follows.
     */
    private void removePending(String key) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(key);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Example: count 2 becomes 1 and the notification stays; count 1 becomes 0, a dirty cache is
     * saved, and stopForeground(true) removes the notification. A count already at zero is clamped
     * back to zero.
     */
    private void decrementForeground() {
        --this.foregroundCount;
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    public final String getFilePath(String key) {
        if (this.cache != null) {
            return this.cache.getFilePath(key);
        }
        return "";
    }

    public final String getPartialPath(String key) {
        if (this.cache != null) {
            return this.cache.getPartialPath(key);
        }
        return "";
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no worker result arrives while the service is being torn
        // down.
        if (this.downloaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs before this.cache is cleared: startSaving registers the map in the static registry,
        // so the saver can still reach it after this service lets go of it.
        this.saveIfChanged();

        if (this.cache != null) {
            // Detaching the callbacks stops the map from calling into a destroyed service.
            this.cache.statusCallback = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, through which clients call its
        // public methods.
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast helpers below send on the local broadcaster with CATEGORY_DEFAULT; downloads
     * carry the URI in EXTRA_FROM_URI and the path in EXTRA_TO_PATH, file events carry
     * EXTRA_FILENAME.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_DOWNLOADED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FROM_URI, key);
        intentBroadcast.putExtra(EXTRA_TO_PATH, path);
        this.localBroadcaster.sendBroadcast(intentBroadcast);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FROM_URI, key);
        intentBroadcast.putExtra(EXTRA_TO_PATH, path);
        this.localBroadcaster.sendBroadcast(intentBroadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_LOADED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(intentBroadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_CANCELLED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(intentBroadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_DELETED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FROM_URI, key);
        intentBroadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcaster.sendBroadcast(intentBroadcast);
    }

    /**
     * Sends an empty EXTRA_FILE and no message; broadcastErrorMessage is the variant that names
     * the key and gives text.
     */
    final void broadcastError() {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcaster.sendBroadcast(intentBroadcast);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intentBroadcast.putExtra(AudioCacheService.EXTRA_FILE, key);
        localBroadcaster.sendBroadcast(intentBroadcast);
    }






    /**
     * Persists "notfound_" plus the name in the preferences file named TAG, which
     * mergeAndDeleteCache reads to skip that file later; apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }




    /**
     * Optional listener informed after each status broadcast; it is only called when non-null.
     */
    private CacheStatusListener.CacheStatusCallback statusListener;

    /**
     * Given to every map this service creates or adopts; it reports deletes started by the map as
     * DELETED or as an error message naming the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Handles a merged load: the map the loader registered under fileName takes in the current
     * items, becomes this.cache and is registered under currentFileName. The stored file for
     * fileName is then deleted, flagged not found and dropped from the registry. Returns true only
     * when fileName differs from the current name and a map was registered for it.
     */
    private boolean mergeIntoCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.currentFileName)) {
                AudioCacheMap cacheMap = getCacheMap(fileName);
                if (cacheMap != null) {
                    if (cacheMap != null) {
                        cacheMap.deleteCallback = deleteCallback;
                        cacheMap.statusCallback = cacheStatusCallback;
                        if (cacheMap != this.cache) {
                            if (this.cache != null) {
                                cacheMap.mergeFrom(this.cache);
                            }
                        }
                        this.cache = cacheMap;
                        registerCacheMap(this.currentFileName, this.cache);
                    }

                    // The file is looked up in the app's private files directory; its delete runs
                    // asynchronously and the result is ignored.
                    File cacheFile = this.getFileStreamPath(fileName);
                    final String path = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteResultCallback(){
                            @Override
                            public void onDeleteResult(boolean success) {
                            }
                        }).execute(path);
                    }
                    // Flagged right away, so a later mergeAndDeleteCache skips this file even
                    // before the delete finishes.
                    markNotFound(this, fileName);
                    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Also names the SharedPreferences file holding the not-found flags.
     */
    static final String TAG = "AudioCacheService";
    /**
     * Action strings accepted by onStartCommand; any other action does nothing.
     */
    public static final String ACTION_START = "com.garveTo.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.garveTo.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE  = "com.garveTo.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.garveTo.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.garveTo.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.garveTo.AudioCache.action.DELETE";
    public static final String EXTRA_FILE = "com.garveTo.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.garveTo.extra.FROM_URI";
    public static final String EXTRA_TO_PATH  = "com.garveTo.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.garveTo.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP  = "com.garveTo.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.garveTo.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.garveTo.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES  = "com.garveTo.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garveTo.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.garveTo.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE  = "com.garveTo.extra.OVERWRITE";
    public static final String EXTRA_FILENAME = "com.garveTo.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE  = "com.garveTo.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY  = "com.garveTo.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT  = "com.garveTo.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE = "com.garveTo.extra.MERGE_AND_DELETE";

    /**
     * Actions this service broadcasts to the app; the DOWNLOADING and SAVED events use literal
     * strings in the receivers.
     */
    public static final String BROADCAST_DOWNLOADED  = "com.garveTo.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_LOADED = "com.garveTo.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.garveTo.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.garveTo.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED  = "com.garveTo.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.garveTo.AudioCache.broadcast.ERROR";


















    /**
     * Every status change in the bound map passes through here: it first marks the cache dirty by
     * stamping lastChangeTime, then broadcasts STATUS_CHANGE with the state name and the item key
     * in EXTRA_FILE.
     */
    private CacheStatusListener.CacheStatusCallback cacheStatusCallback = new CacheStatusListener.CacheStatusCallback() {
        @Override
        public final void onStatusChange(String key, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            intentBroadcast.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
            intentBroadcast.putExtra(AudioCacheService.EXTRA_FILE, key);
            localBroadcaster.sendBroadcast(intentBroadcast);

            if (statusListener != null) {
                statusListener.onStatusChange(key, state);
            }
        }
    };

    public static final String BROADCAST_STATUS_CHANGE  = "com.garveTo.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS  = "com.garveTo.extra.STATUS";


    /**
     * A result counts as foreground when the download was tagged with the file that is still
     * current. Other results update this map only for keys it already holds, and a finished one is
     * also handed to the updater for its own file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isForeground = false;

            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (cacheFileName != null) {
                if (cacheFileName.equals(AudioCacheService.this.currentFileName)) {
                    // the download belongs to the currently selected cache file
                    isForeground = true;
                }
            }

            if ("com.garveTo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {

                    // A download for another file whose key this map lacks is ignored entirely.
                    if (!isForeground) {
                        if (!AudioCacheService.this.cache.containsItem(key)) {
                            return;
                        }
                    }

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // Marking the key pending makes a repeated startDownload for it return at
                    // once.
                    AudioCacheService.this.addPendingDownload(key);

                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("com.garveTo.AudioCache.broadcast.DOWNLOADING");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_FROM_URI, key);
                    intentBroadcast.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcaster.sendBroadcast(intentBroadcast);
                }
            }

            if ("com.garveTo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // Computed before the pending set changes; it decides whether this result
                    // releases the pending key and one foreground raise.
                    boolean fg = isForeground || AudioCacheService.this.isPending(key);
                    if (isForeground || AudioCacheService.this.cache.containsItem(key)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cache.setDownloaded(key, true);
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent fires once the file is in place; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        if (fg) {
                            AudioCacheService.this.removePending(key);

                            AudioCacheService.this.broadcastDownloaded(key, toPath);

                            AudioCacheService.this.decrementForeground();
                        } else {
                            AudioCacheService.this.broadcastDownloaded(key, toPath);
                        }
                    }
                    // A download tagged with another file is passed to the updater with its
                    // original extras. Example: started while "a" was current, finished after
                    // switching to "b": the map for "b" is updated only if it holds the key, and
                    // the updater records it for "a".
                    if (!isForeground) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.startUpdater(cacheFileName, key, toPath, intent);
                    }
                }

            }
            else if ("com.garveTo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isForeground || AudioCacheService.this.cache.containsItem(key)) {
                        // The byte counts come as longs and are cast to int for the progress bar.
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String message = "";

                        if (toPath != null) {
                            // The text shown is the last path segment; example: "dir/track.mp3"
                            // gives "track.mp3". A backslash is tried only when there is no slash,
                            // and a path with neither is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                message = toPath.substring(pos + 1);
                            } else {
                                message = toPath;
                            }
                        }

                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int)totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the id used by startForeground updates the foreground
                        // notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.garveTo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isForeground || AudioCacheService.this.cache.containsItem(key)) {
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    }
                    // A pending key ends here even when the current cache no longer holds it.
                    if (isForeground || AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.decrementForeground();
                    }
                }
            }
            else if ("com.garveTo.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isForeground || AudioCacheService.this.cache.containsItem(key)) {
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.ERROR);
                        // A non-empty message from the downloader is forwarded with the key;
                        // otherwise the generic error without a file is sent.
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(AudioCacheService.BROADCAST_ERROR);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
                            intentBroadcast.putExtra(AudioCacheService.EXTRA_FILE, key);
                            localBroadcaster.sendBroadcast(intentBroadcast);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                    if (isForeground || AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless file name, key and path are all non-empty. The downloader's extras,
     * including the autoplay flags, are copied first, then the file, key and path are set
     * explicitly so they override any copied values.
     */
    private void startUpdater(String fileName, String key, String path, Intent intent) {
        if (fileName == null || fileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            return;
        }
        Intent updateIntent = new Intent("com.garveTo.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
        updateIntent.putExtra("com.garveTo.extra.KEY", key);
        updateIntent.putExtra("com.garveTo.extra.PATH", path);

        ContextCompat.startForegroundService(this, updateIntent);
    }


    /**
     * Handles updater results for downloads whose file was not current when they finished; each
     * outcome releases the pending key and one foreground raise if the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garveTo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garveTo.extra.KEY");

                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.garveTo.extra.PATH");

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // If the downloader receiver already released this key, only the DOWNLOADED
                    // broadcast is sent, so the foreground count is not lowered twice.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);

                        AudioCacheService.this.broadcastDownloaded(key, toPath);

                        AudioCacheService.this.decrementForeground();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                    }
                }
            }
            else if ("com.garveTo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garveTo.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.decrementForeground();
                    }
                }
            }
            else if ("com.garveTo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garveTo.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Only broadcasts naming savingFileName are handled. Every outcome clears savingFileName and
     * then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garveTo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Only a confirmed save advances lastSaveTime. A cancelled or failed save
                    // leaves needsSave true, so the next saveIfChanged tries again. A change made
                    // while the saver wrote the file still needs a save.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;

                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("com.garveTo.AudioCache.broadcast.SAVED");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcaster.sendBroadcast(intentBroadcast);

                    AudioCacheService.this.savingFileName = "";

                    // The queued load starts only after the save ends, whatever its outcome.
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            else if ("com.garveTo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            else if ("com.garveTo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Merge loads and normal loads are told apart by EXTRA_MERGE_AND_DELETE. A normal LOADED
     * applies only if its file is still current, so a load for a file the user has left is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garveTo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Only a successful merge bumps the change time and broadcasts LOADED, so
                        // the merged map will be saved later.
                        if (mergeIntoCache(fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        if (fileName.equals(AudioCacheService.this.currentFileName)) {
                            // The loader registered the map under this name, so switchCurrentFile
                            // finds and adopts it, merging in the items the current map gained
                            // while loading.
                            switchCurrentFile(fileName, true);

                            if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                                AudioCacheService.this.queuedFileName = "";
                            }
                            // Marks the loaded result dirty so the next saveIfChanged writes it
                            // back.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.garveTo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.garveTo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // A missing file in a merge is flagged so mergeAndDeleteCache stops asking for it;
                // no error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }

            }
            else if ("com.garveTo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge loads are not reported; only a normal load of loadingFileName
                // broadcasts an error.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }
}
