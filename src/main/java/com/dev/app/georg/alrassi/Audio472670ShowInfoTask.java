/*
 * Fallback for an Audio472670 row: run calls cancelInfoTimeout and updateUi, fills the owner's six
 * fields from the track and empty strings, then opens dialog 2.
 */
package com.dev.app.georg.alrassi;

/**
 * Shows dialog 2 with only the track's own title and description.
 */
final class Audio472670ShowInfoTask implements Runnable {
	final Audio472670 owner;
	final AudioItem track;

	Audio472670ShowInfoTask(Audio472670 audio, AudioItem audioitem) {
		owner = audio;
		track = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelInfoTimeout();
		owner.updateUi();
		owner.trackInfoTitle = track.title;
		// Blanking artist, album, year and shoutcast keeps an earlier track's values out of the
		// dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		// All six fields are set before prepareTrackInfoDialog and showDialog(2), which come last.
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
