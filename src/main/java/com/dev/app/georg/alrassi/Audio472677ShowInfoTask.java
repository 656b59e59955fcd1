/*
 * Replaces an activity's track details with one item's title and description, blanks the other
 * fields, refreshes the views, and swaps dialog 3 for dialog 2.
 */
package com.dev.app.georg.alrassi;

final class Audio472677ShowInfoTask implements Runnable {
	final Audio472677 activity;
	final AudioItem item;

	Audio472677ShowInfoTask(final Audio472677 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.showContentAd();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
