package com.dev.app.georg.alrassi;

import java.util.Locale;

/** Formats a playback time for the time labels. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** For example 65000 ms gives "1:05" and 3725000 ms gives "1:02:05". */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
