/*
 * Passes one track's stream metadata results to its Audio472670 screen: info goes to
 * showTrackInfo, and parse or connection errors record their uri in lastBadHtml.
 */
package com.dev.app.georg.alrassi;

final class Audio472670TrackListener implements StreamMetadataTask.TrackListener {
	final Audio472670 owner;
	final AudioItem track;

	Audio472670TrackListener(Audio472670 audio, AudioItem audioitem) {
		owner = audio;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata) {
		owner.showTrackInfo(track, trackmetadata);
	}

	@Override
	public final void onTrackError(String uri, int errorCode) {
		// Only ERROR_PARSE and ERROR_CONNECTION keep the uri; other codes are ignored.
		switch (errorCode) {
		case StreamMetadataTask.ERROR_PARSE:
		case StreamMetadataTask.ERROR_CONNECTION:
			// An error with any other code later leaves this uri in place.
			owner.lastBadHtml = uri;
			break;
		}
	}
}
