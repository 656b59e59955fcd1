package com.dev.app.georg.alrassi;

/** The type under which the screens hold the bound download cache (AudioCacheService). */
public interface AudioCacheApi {
}
