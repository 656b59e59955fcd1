/*
 * Receives local metadata for one audio item and fills the owner's track-info fields from it,
 * using empty strings for artist, album and year when no metadata arrived. It then cancels the
 * pending info timeout, prepares and shows the info dialog, and refreshes the UI.
 */
package com.dev.app.georg.alrassi;

final class Audio472670InfoCallback implements LocalFileMetadataListener {
	final Audio472670 owner;
	final AudioItem track;

	Audio472670InfoCallback(Audio472670 audio, AudioItem audioitem) {
		owner = audio;
		track = audioitem;
	}

	@Override
	public final void onMetadataReady(LocalTrackMetadata trackinfo) {
		owner.removeDialog(3);
		owner.cancelInfoTimeout();
		owner.trackInfoTitle = track.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.updateUi();
		owner.showDialog(2);
	}
}
