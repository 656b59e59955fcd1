/*
 * Runnable that closes the wait-for-info dialog on its outer Audio472672 and shows a long toast
 * saying track information could not be obtained.
 */
package com.dev.app.georg.alrassi;

import android.widget.Toast;

// anonymous class
/* package */final class Audio472672ErrorToast implements Runnable {
    final Audio472672 outer;

    Audio472672ErrorToast(Audio472672 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio472672.DIALOG_WAIT_FOR_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
