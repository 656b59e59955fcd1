/*
 * Runnable that dismisses the activity's dialog 3 and shows a long toast saying track info could
 * not be fetched.
 */
package com.dev.app.georg.alrassi;

import android.widget.Toast;

final class Audio472674ErrorToast implements Runnable {

    final Audio472674 activity;

    Audio472674ErrorToast (Audio472674 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
