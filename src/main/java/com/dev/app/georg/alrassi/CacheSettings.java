package com.dev.app.georg.alrassi;

/** Settings of the download cache. The app has no setting that turns it off, so it is always on. */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }
}
