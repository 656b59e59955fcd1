/*
 * Reads the playback type from the default shared preferences under "playback_type"; unset gives
 * STREAM, and an unknown name makes valueOf throw.
 */
package com.dev.app.georg.alrassi;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaybackType getPlaybackType(Context context) {
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_type", PlaybackType.STREAM.name()));
    }
}
