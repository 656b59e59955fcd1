package com.dev.app.georg.alrassi;

import android.content.Context;

/** App-wide look-ups for the screens. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The theme the audio screens use: the one the manifest gives the app. */
    public static int getAudioThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    public static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }
}
