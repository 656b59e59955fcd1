/*
 * Receives a local file's metadata for one Audio472677 row, sets the activity's track fields from
 * it and the item, keeps the shoutcast field empty, then opens dialog 2.
 */
package com.dev.app.georg.alrassi;

final class Audio472677InfoCallback implements LocalFileMetadataListener {
	final Audio472677 activity;
	final AudioItem item;

	Audio472677InfoCallback(final Audio472677 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Track fields are filled before refreshTrackInfoViews() and showDialog(2) so both see this
	 * item's values.
	 */
	@Override
	public final void onMetadataReady(final LocalTrackMetadata info) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackTitle = item.title;
		// A null result clears artist, album and year, as Audio472677ShowInfoTask does.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showContentAd();
		activity.showDialog(2);
	}
}
