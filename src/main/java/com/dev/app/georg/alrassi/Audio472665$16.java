package com.dev.app.georg.alrassi;

  final class Audio472665$16 implements StreamMetadataTask.TrackListener {
  	final Audio472665 audio;
  	final AudioItem item;

  	Audio472665$16(final Audio472665 audio, final AudioItem item) {
  		super();
  		this.audio = audio;
  		this.item = item;
  	}

  	@Override public final void onTrackInfo(final TrackMetadata data) {
  		audio.showTrackInfo(item, data);
  	}

  	/**
  	 * Any other code returns without touching lastBadHtml, so it keeps the response from the last
  	 * -3 or -1 error.
  	 */
  	@Override public final void onTrackError(final String resp, final int code) {
  		// only these two error codes carry a response worth keeping
  		switch (code) {
  			case -3:
  			case -1:
  				audio.lastBadHtml = resp;
  				break;
  			default:
  		}
  	}
  }
