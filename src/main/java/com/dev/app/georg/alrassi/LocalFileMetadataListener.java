package com.dev.app.georg.alrassi;

/** Told on the main thread the tags of a file, or null when they could not be read. */
public interface LocalFileMetadataListener {
    void onMetadataReady(LocalTrackMetadata trackInfo);
}
