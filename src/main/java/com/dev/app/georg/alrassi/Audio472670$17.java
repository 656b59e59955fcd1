package com.dev.app.georg.alrassi;

final class Audio472670$17 implements InfoCallback {
	final Audio472670 owner;
	final AudioItem track;

	Audio472670$17(Audio472670 audio, AudioItem audioitem) {
		owner = audio;
		track = audioitem;
	}

	/**
	 * Replaces dialog 3 with dialog 2 once track info arrives.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio472670.access$5300(owner);
		owner.trackInfoTitle = track.title;
		// A null result blanks artist, album and year. Title and description always come from the
		// track.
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
		Audio472670.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio472670.access$5500(owner);
		owner.showDialog(2);
	}
}
