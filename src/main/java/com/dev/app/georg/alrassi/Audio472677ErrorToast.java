/*
 * Runs when a row's track info cannot be fetched: removes dialog 3 and shows a long toast saying
 * so.
 */
package com.dev.app.georg.alrassi;

import android.widget.Toast;

final class Audio472677ErrorToast implements Runnable {
	final Audio472677 activity;

	Audio472677ErrorToast(final Audio472677 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
