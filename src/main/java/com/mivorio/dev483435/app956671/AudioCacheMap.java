/*
 * Keeps per-URL cache records in an access-ordered map, so every read or write of a key refreshes
 * its recency. Whenever a write pushes the size over capacity, entries are evicted from the least
 * recently used end. Every method that touches items runs under the map's own lock, and readers
 * only ever get copies of entries. Status changes notify statusListener after the lock is
 * released, and an evicted entry's file is deleted in the background, with the outcome reported to
 * deleteListener.
 */
package com.mivorio.dev483435.app956671;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.CacheStatusProvider;
import unnamed.FileDeleteTask;

/**
 * The audio cache: per episode URL its status, playback position and downloaded file. It holds at
 * most capacity entries; adding one more drops the least recently used entry and deletes its file.
 * AudioCacheSaver writes it to a file with Java serialization; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleteFinished(String key, String itemPath, boolean wasDeleted);
    }

    /**
     * Transient, so a map read back from a file has no listeners until a caller sets them.
     */
    public transient CacheStatusProvider.Listener statusListener;
    public transient DeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument turns on access order: get and put move an entry to the end, so iteration
     * starts at the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasKey(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The copy keeps callers from changing the stored entry without the lock. A null or
        // unknown key yields a fresh empty item and adds nothing.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** Copies every entry of other into this map; other's entry wins where both have the key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Iterates over a snapshot taken under other's lock, and each put may evict this map's
        // older entries.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * A name for the key's file in the cache directory: the URL's last path segment, numbered when
     * another entry or an existing file already has that name.
     */
    public synchronized String newFileName(String key) {
        // Example: a key ending in "ep%201.mp3?t=5" loses "?t=5", keeps the last segment
        // "ep%201.mp3", and has '%' replaced to give "ep_201.mp3". If that name is taken, it tries
        // "1_ep_201.mp3", then "2_ep_201.mp3".
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A key ending in a slash leaves nothing after the last '/', so a fixed name is used.
        if (name.length() == 0) {
            name = "audio";
        }
        String fileName = name;
        for (int i = 1; isTaken(key, fileName); i++) {
            fileName = i + "_" + name;
        }
        return fileName;
    }

    /**
     * Only ever called with the lock held by newFileName. The key's own entry is skipped, but a
     * file already on disk under the name counts no matter which key owns it.
     */
    private boolean isTaken(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), fileName).exists();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev483435.app956671/cache/audio").getAbsolutePath();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        // item creates the entry when it is missing, and that insertion can evict an older entry;
        // the same holds for every setter.
        item(key).cached = cached;
    }

    /** The path of the key's file in the cache directory, or "" when none was assigned. */
    public synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName != null ? fileName : "";
    }

    /** Where FileDownloader writes the key's file until it is complete. */
    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public synchronized int getProgress(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The listener is called after the lock is released, so the callback never runs while holding
     * the map's lock.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            // The progress is stored before setStatus, so a listener that reads the item sees the
            // new position.
            item(key).progress = progress;
        }
        setStatus(key, status);
    }

    /**
     * Callers must hold the lock. A missing key gets an empty item, which is inserted and may push
     * out the eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            put(key, item);
        }
        return item;
    }

    /**
     * Removes entries from the eldest end until the size is back at capacity, skipping the entry
     * just written so that it always survives. Example: with capacity 2 holding A then B, putting
     * C removes A.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            if (entry.getValue() == item) {
                continue;
            }
            eldest.remove();
            // Only a downloaded entry with an assigned name has a file on disk; any other evicted
            // entry just leaves the map.
            if (entry.getValue().cached && entry.getValue().fileName.length() > 0) {
                deleteFile(entry.getKey(), new File(getDirectory(), entry.getValue().fileName).getAbsolutePath());
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        // deleteListener is read when the callback fires, so a listener set after the eviction
        // still hears the result.
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onFinished(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onDeleteFinished(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * Holds the map's lock for the whole write, so the saved items form one consistent state.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
