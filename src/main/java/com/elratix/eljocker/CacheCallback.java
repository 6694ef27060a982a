package com.elratix.eljocker;

/**
 * Marks the owner of an audio cache; its nested callback reports status changes of cache entries.
 */
public interface CacheCallback {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
