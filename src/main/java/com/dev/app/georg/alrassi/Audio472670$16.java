package com.dev.app.georg.alrassi;

/**
 * Passes metadata for one track back to the owner.
 */
final class Audio472670$16 implements MetadataTask.Callback {
	final Audio472670 owner;
	final AudioItem track;

	Audio472670$16(Audio472670 audio, AudioItem audioitem) {
		owner = audio;
		track = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		Audio472670.access$3300(owner, track, trackmetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the HTML; other codes are ignored.
		switch (errorCode) {
		case -3: 
		case -1: 
			owner.lastBadHtml = html;
			break;
		}
	}
}
