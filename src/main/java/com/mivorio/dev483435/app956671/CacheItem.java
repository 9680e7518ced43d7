/*
 * A serializable record per URL. Its fields are package-private, so only classes in this package,
 * mainly AudioCacheMap under its lock, change them, and outside callers see copies.
 */
package com.mivorio.dev483435.app956671;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: what the cache knows about one episode URL.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed version keeps files written earlier readable after compatible field changes; an
     * added field reads back with its default value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Enums are serialized by constant name, so renaming a constant breaks existing cache files,
     * while reordering the constants does not.
     */
    public enum Status {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelResId;

        Status(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    Status status = Status.NONE;
    /** The playback position in milliseconds. */
    int progress;
    boolean cached;
    /** The file's name inside the cache directory; empty until a download is assigned one. */
    String fileName = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Strings are immutable, so sharing fileName still leaves the copy independent of the
     * original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.cached = cached;
        item.fileName = fileName;
        return item;
    }
}
