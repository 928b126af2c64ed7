package com.garveTo;

import android.content.Context;

/**
 * Finds where the audio of an AudioItem can be read: its cached file when the cache map of the
 * given cache file holds it downloaded, else its URL when a network is there.
 */
public final class AudioItemResolver {

    static final int NO_URL = -1;
    static final int NO_NETWORK = -3;

    public interface Listener {
        void onResolved(ResolvedItem result);

        void onStatus(String message, int code);
    }

    private AudioItemResolver() {
    }

    /**
     * When the item can't be resolved, the listener hears why through onStatus, then
     * onResolved(null).
     */
    static void resolve(Context context, String cacheFileName, AudioItem item, Listener listener) {
        ResolvedItem result = null;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
        if (item.url == null || item.url.length() == 0) {
            listener.onStatus(context.getString(R.string.track_has_no_url), NO_URL);
        } else if (cacheMap != null && cacheMap.isDownloaded(item.url)) {
            result = new ResolvedItem(cacheMap.getFilePath(item.url), true);
        } else if (ConnectivityChecker.isAvailable()) {
            result = new ResolvedItem(item.url, false);
        } else {
            listener.onStatus(context.getString(R.string.no_network), NO_NETWORK);
        }
        listener.onResolved(result);
    }
}
