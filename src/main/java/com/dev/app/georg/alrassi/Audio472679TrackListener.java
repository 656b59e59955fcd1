package com.dev.app.georg.alrassi;

/**
 * A {@link StreamMetadataTask.TrackListener} used for
 * receiving notifications about the result
 * of the operation of obtaining
 * the information of a track.
 */
final class Audio472679TrackListener implements StreamMetadataTask.TrackListener {

	Audio472679TrackListener(Audio472679 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	/**
	 * Only error codes -3 and -1 store the HTML, replacing any earlier value. All other codes are
	 * ignored here.
	 */
	@Override
	public final void onTrackError(String html, int errorCode) {
		// Only the error codes -3 and -1 keep the received HTML
		switch (errorCode) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}

	//
	// Instance fields
	//
	final Audio472679 audio;
	final AudioItem item;
}
