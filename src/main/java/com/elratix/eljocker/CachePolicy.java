package com.elratix.eljocker;

/**
 * The audio cache's fixed settings.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** Downloads into the cache and deletions from it are allowed. */
    public static boolean canDownload() {
        return true;
    }

    /** A cached entry counts as cached only while its file exists. */
    public static boolean isCachingAllowed() {
        return true;
    }

    /** Entries left QUEUED are requested again. */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
