package com.garveTo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * An {@link IntentService}, started with startForegroundService, that records a finished download
 * in a cache file other than the current one: the key is marked downloaded at its path in the map
 * registered under the file's name, else in the file's own items, and the file is written. It
 * reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, 3);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra("com.garveTo.extra.KEY");
        final String path = intent.getStringExtra("com.garveTo.extra.PATH");
        String result = "SAVED";
        try {
            final File file = getFileStreamPath(fileName);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cacheMap.read(file);
                }
            }
            cacheMap.setFilePath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent resultIntent = new Intent("com.garveTo.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
