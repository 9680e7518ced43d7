/*
 * Looks up a cached entry's progress and CacheItem status by key; Listener reports each status
 * change together with its key.
 */
package unnamed;

import com.mivorio.dev483435.app956671.CacheItem;

/**
 * Reads what the audio cache knows about a URL.
 */
public interface CacheStatusProvider {
    int getProgress(String key);

    CacheItem.Status getStatus(String key);

    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
