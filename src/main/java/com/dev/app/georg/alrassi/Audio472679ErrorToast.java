package com.dev.app.georg.alrassi;

import android.widget.Toast;

/**
 * Dismisses the "Getting info" dialog and displays an error message in a toast.
 */
final class Audio472679ErrorToast
		implements Runnable {
	/**
	 * @param audio
	 */
	Audio472679ErrorToast(Audio472679 audio) {
		this.audio = audio;
	}

	/**
	 * Only dialog 3 is removed. The info timeout is not cancelled and no track fields change.
	 */
	@Override
	public final void run() {
		// Dismiss the "Getting info" dialog
		audio.removeDialog(3);

		// Display an error message in a toast
		Toast.makeText(
				audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}

	//
	// Instance variables
	//
	final Audio472679 audio;
}
