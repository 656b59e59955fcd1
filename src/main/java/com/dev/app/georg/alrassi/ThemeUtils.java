package com.dev.app.georg.alrassi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and themes from theme attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the current theme gives an attribute, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The colour of active controls on the theme: its primary text colour. */
    public static int getActiveColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The colour of inactive controls on the theme: its secondary text colour. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        return getColor(theme, android.R.attr.textColorSecondary, activeColor);
    }

    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0xFF000000);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
