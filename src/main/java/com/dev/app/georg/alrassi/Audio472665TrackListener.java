package com.dev.app.georg.alrassi;

  final class Audio472665TrackListener implements StreamMetadataTask.TrackListener {
  	final Audio472665 audio;
  	final AudioItem item;

  	Audio472665TrackListener(final Audio472665 audio, final AudioItem item) {
  		super();
  		this.audio = audio;
  		this.item = item;
  	}

  	@Override public final void onTrackInfo(final TrackMetadata data) {
  		audio.showTrackInfo(item, data);
  	}

  	/**
  	 * Any other code returns without touching lastBadHtml, so it keeps the uri of the last
  	 * ERROR_PARSE or ERROR_CONNECTION error.
  	 */
  	@Override public final void onTrackError(final String uri, final int errorCode) {
  		// only these two error codes keep the stream's uri
  		switch (errorCode) {
  			case StreamMetadataTask.ERROR_PARSE:
  			case StreamMetadataTask.ERROR_CONNECTION:
  				audio.lastBadHtml = uri;
  				break;
  			default:
  		}
  	}
  }
