package com.garveTo;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: its items by URL, least recently used first. It holds at most
 * <code>maxSize</code> items; the least recently used one that goes past that is dropped and its
 * downloaded file deleted. The services read and write it as a JSON array of its items.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onDeleteResult(String uri, String path, boolean success);
    }

    static final AudioCacheMap NULL_CACHE_MAP = new AudioCacheMap(0, null);

    /**
     * The app-private folder of the downloaded files, handed on by AudioCacheService when it is
     * created.
     */
    static volatile String cacheDirectory = "";

    volatile CacheStatusListener.CacheStatusCallback statusCallback;
    volatile CacheDeleteCallback deleteCallback;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= AudioCacheMap.this.maxSize) {
                return false;
            }
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int maxSize, CacheDeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    private void deleteFile(final String uri, CacheItem item) {
        final String path = item.filePath;
        if (item.downloaded && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    CacheDeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The item of the key, made and taken in when the cache lacks it.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * An empty item when the cache lacks the key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).status = status;
        }
        tellStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        tellStatus(key, status);
    }

    private void tellStatus(String key, CacheItem.CacheState status) {
        CacheStatusListener.CacheStatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChange(key, status);
        }
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    /**
     * Where the download of the item is written until it is complete.
     */
    public String getPartialPath(String key) {
        return getFilePath(key) + DownloadUtils.PARTIAL_SUFFIX;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A new path in the cache directory, named from the URL, that neither a file nor another item
     * has yet: "song.mp3", else "song-1.mp3", "song-2.mp3" and so on.
     */
    public synchronized String generateFilePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(cacheDirectory, name);
        for (int i = 1; file.exists() || isPathTaken(file.getPath()); i++) {
            file = new File(cacheDirectory, base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Takes in the items of the file. A missing file throws FileNotFoundException, one that holds
     * no cache IOException.
     */
    public void read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.status = CacheItem.CacheState.valueOf(json.getString("status"));
                    item.progress = json.getInt("progress");
                    item.downloaded = json.getBoolean("downloaded");
                    item.filePath = json.getString("path");
                    items.put(json.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("downloaded", item.downloaded)
                            .put("path", item.filePath));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
