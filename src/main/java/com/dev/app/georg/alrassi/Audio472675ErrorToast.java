/*
 * Failure step for Audio472675's info fetch: run closes dialog 3, then shows
 * unable_to_get_track_info as a long toast, changing no track fields.
 */
package com.dev.app.georg.alrassi;

import android.widget.Toast;

final class Audio472675ErrorToast implements Runnable
{
    final Audio472675 outer;

    Audio472675ErrorToast(final Audio472675 audio472675)
    {
        outer = audio472675;
    }

    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
