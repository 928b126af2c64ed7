/*
 * Loads one cache file on the IntentService worker thread into a new map of the default size with
 * no delete callback, registers that map with AudioCacheService, and reports the outcome to local
 * listeners as the last word of the broadcast action.
 */
package com.garveTo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that reads a cache file of the app's private files, registers its map
 * with AudioCacheService under the file's name and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cacheMap.read(getFileStreamPath(fileName));
            AudioCacheService.registerCacheMap(fileName, cacheMap);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent resultIntent = new Intent("com.garveTo.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The request's merge-and-delete flag is passed back unchanged, and is false when the
        // request had none.
        resultIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
