package com.dev.app.georg.alrassi;

/** How remote tracks are played. */
public enum PlaybackType {
    STREAM
}
