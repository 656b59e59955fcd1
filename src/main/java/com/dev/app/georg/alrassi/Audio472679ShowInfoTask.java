package com.dev.app.georg.alrassi;

/**
 * Dismisses the "Getting info" dialog, cancels the timeout handler, updates the UI of the Activity
 * and the track info, and shows the track info dialog.
 */
final class Audio472679ShowInfoTask
		implements Runnable {
	/**
	 * @param audio
	 * @param item
	 */
	Audio472679ShowInfoTask(Audio472679 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Unlike the metadata callback, this updates the UI before the track fields change and before
	 * showingTrackInfo is set.
	 */
	@Override
	public final void run() {
		// Dismiss the "Getting info" dialog
		audio.removeDialog(3);

		// Cancel the timeout handler
		audio.cancelInfoTimeout();

		// Update the UI of the Activity
		audio.updateUi();

		// Update the track info
		audio.trackTitle = item.title;
		// All metadata fields are emptied, so values from an earlier track do not appear in the
		// dialog.
		audio.trackArtist = audio.trackAlbum = audio.trackYear =
				audio.trackShoutcast =
						"";

		audio.trackDescription = item.description;

		// Show the track info dialog
		audio.prepareTrackInfoDialog();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	//
	// Instance variables
	//
	final Audio472679 audio;
	final AudioItem item;
}
