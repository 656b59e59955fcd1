/*
 * Hands one track's stream metadata to its Audio472677 screen, or records the uri of a failed
 * parse or connection in lastBadHtml.
 */
package com.dev.app.georg.alrassi;

final class Audio472677TrackListener implements StreamMetadataTask.TrackListener {
	final Audio472677 activity;
	final AudioItem item;

	Audio472677TrackListener(final Audio472677 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// handleTrackMetadata ends the fetch, fills the six info fields, shows the content ad and
		// opens dialog 2.
		activity.handleTrackMetadata(item, metadata);
	}

	@Override
	public final void onTrackError(String uri, int errorCode) {
		// Only ERROR_PARSE and ERROR_CONNECTION keep the uri; all other codes are ignored.
		if ((errorCode == StreamMetadataTask.ERROR_PARSE) || (errorCode == StreamMetadataTask.ERROR_CONNECTION)) {
			activity.lastBadHtml = uri;
		}
	}
}
