package com.dev.app.georg.alrassi;

/**
 * Passes metadata for one track back to the owner.
 */
final class Audio472670$16 implements StreamMetadataTask.TrackListener {
	final Audio472670 owner;
	final AudioItem track;

	Audio472670$16(Audio472670 audio, AudioItem audioitem) {
		owner = audio;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata) {
		owner.showTrackInfo(track, trackmetadata);
	}

	@Override
	public final void onTrackError(String html, int errorCode) {
		// Only codes -3 and -1 keep the HTML; other codes are ignored.
		switch (errorCode) {
		case -3: 
		case -1: 
			owner.lastBadHtml = html;
			break;
		}
	}
}
