package com.elratix.eljocker;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track's URI, whether its file is in the
 * cache, the file's bare name inside the map's directory, and free flags.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file is in the cache. */
    public boolean cached;
    /** The file's name inside the map's directory, "" when it has none. */
    public String fileName = "";
    public int flags;

    /** A new neutral item, for keys the map does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
