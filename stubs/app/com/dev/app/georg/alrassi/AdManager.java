// Stand-in for the ad service (DESIGN.md rule 8): the ad calls of the screens end here and no ad is shown.
package com.dev.app.georg.alrassi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Shows no ad: the ad layout stays empty and hidden. */
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
