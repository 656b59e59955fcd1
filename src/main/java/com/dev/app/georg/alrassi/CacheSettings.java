package com.dev.app.georg.alrassi;

/** Settings of the download cache. The app has no setting that turns it off, so it is always on. */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether the cache's files can be read: external storage is not used, the app's own files always can. */
    public static boolean isStorageAvailable() {
        return isCacheEnabled();
    }

    /** Whether queued tracks may be downloaded. */
    public static boolean isDownloadAllowed() {
        return isCacheEnabled();
    }
}
