package com.dev.app.georg.alrassi;

/** Told when the cache changes the state of a file. */
public interface StatusListener {
    void onStatusChanged(String fileDesc, CacheItem.CacheState status);
}
