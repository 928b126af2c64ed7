package com.garveTo;

/**
 * Something that follows the status changes of the items of an AudioCacheMap.
 */
public interface CacheStatusListener {

    interface CacheStatusCallback {
        void onStatusChange(String key, CacheItem.CacheState state);
    }
}
