/*
 * Failure step for Audio472670's track-info fetch: run closes dialog 3 and shows a long toast,
 * changing no track info field.
 */
package com.dev.app.georg.alrassi;

import android.widget.Toast;

final class Audio472670ErrorToast implements Runnable {
    final Audio472670 owner;

    Audio472670ErrorToast(Audio472670 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
