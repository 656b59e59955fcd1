package com.dev.app.georg.alrassi;

/**
 * Receives the metadata of a track and
 * displays the "Track Info" dialog.
 */
final class Audio472679InfoCallback
		implements LocalFileMetadataListener {

	Audio472679InfoCallback(Audio472679 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataReady(LocalTrackMetadata meta) {
		// First hide the "Getting info" dialog
		audio.removeDialog(3);

		// Cancel the timeout runnable
		audio.cancelInfoTimeout();

		// Set the info of the current track
		audio.trackTitle = item.title;
		// Null metadata clears artist, album and year, so values from an earlier track are not
		// shown.
		if (meta != null) {
			audio.trackArtist = meta.artist;
			audio.trackAlbum = meta.album;
			audio.trackYear = meta.year;
		} else {
			audio.trackArtist = audio.trackAlbum = audio.trackYear =
					"";
		}

		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		// Display the "Track Info" dialog
		audio.prepareTrackInfoDialog();
		// The flag is set before updateUi and before dialog 2 is shown.
		audio.showingTrackInfo = true;

		audio.updateUi();
		audio.showDialog(2);
	}

	//
	final Audio472679 audio;
	final AudioItem item;
}
