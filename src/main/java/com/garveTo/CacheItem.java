package com.garveTo;

/**
 * One item of an AudioCacheMap: the state of its download, its progress, whether its file was
 * downloaded and the path of that file.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheState status = CacheState.READY;
    public int progress;
    public boolean downloaded;
    public String filePath = "";

    /**
     * A new item that is in no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
