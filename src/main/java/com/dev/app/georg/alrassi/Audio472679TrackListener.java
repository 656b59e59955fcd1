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
	 * Only ERROR_PARSE and ERROR_CONNECTION store the uri, replacing any earlier value. All other
	 * codes are ignored here.
	 */
	@Override
	public final void onTrackError(String uri, int errorCode) {
		// Only the error codes ERROR_PARSE and ERROR_CONNECTION keep the uri
		switch (errorCode) {
			case StreamMetadataTask.ERROR_PARSE:
			case StreamMetadataTask.ERROR_CONNECTION:
				audio.lastBadHtml = uri;
				break;
		}
	}

	//
	// Instance fields
	//
	final Audio472679 audio;
	final AudioItem item;
}
