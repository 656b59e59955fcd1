package com.dev.app.georg.alrassi;

/**
 * What the download cache knows of one track: its state, whether a local copy is kept, the name of
 * that copy in the cache directory, the download progress and the playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    // A local copy is kept in the cache.
    public boolean downloaded;
    // The local copy's name in the cache directory, "" before one is made.
    public String fileName = "";
    // Download progress in percent.
    public int progress;
    // Playback position in milliseconds.
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
