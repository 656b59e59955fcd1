package com.dev.app.georg.alrassi;

/**
 * Each instance is bound to a single item, so results are always applied to the item they were
 * requested for.
 */
final class Audio472677$16 implements StreamMetadataTask.TrackListener {
	final Audio472677 activity;
	final AudioItem val$item;

	Audio472677$16(final Audio472677 activity, AudioItem item) {
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		activity.handleTrackMetadata(val$item, metadata);
	}

	@Override
	public final void onTrackError(String html, int statusCode) {
		// Only status codes -3 and -1 keep the html; all other codes are ignored.
		if ((statusCode == -3) || (statusCode == -1)) {
			activity.lastBadHtml = html;
		}
	}
}
