package com.dev.app.georg.alrassi;

import android.widget.LinearLayout;

/**
 * Screen Audio472677: its own playlist, and a row's track info through Audio472677TrackListener,
 * InfoCallback, ShowInfoTask and ErrorToast. It has no player.
 */
public class Audio472677 extends TrackListActivity {

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	public Audio472677() {
		super("Audio472677", Audio472677_PlaylistManager.class, R.string.Audio472677_activity_title,
				R.layout.audio_list_row_audio472677, R.array.Audio472677_track_files,
				R.array.Audio472677_track_titles, R.array.Audio472677_track_descriptions,
				R.array.Audio472677_track_types);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472677_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472677_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472677_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	StreamMetadataTask.TrackListener newStreamListener(AudioItem item) {
		return new Audio472677TrackListener(this, item);
	}

	@Override
	LocalFileMetadataListener newFileListener(AudioItem item) {
		return new Audio472677InfoCallback(this, item);
	}

	@Override
	Runnable newInfoFallback(AudioItem item) {
		return new Audio472677ShowInfoTask(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new Audio472677ErrorToast(this);
	}

	@Override
	String[] getTrackInfo() {
		return new String[]{trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription};
	}

	/**
	 * A live stream's info, in the order of Audio472677InfoCallback: the status page's figures go in the
	 * shoutcast field.
	 */
	void handleTrackMetadata(AudioItem item, TrackMetadata metadata) {
		removeDialog(3);
		resetTrackInfo();
		trackTitle = streamTitle(item, metadata);
		trackArtist = trackAlbum = trackYear = "";
		trackShoutcast = streamStatus(metadata);
		trackDescription = item.description;
		refreshTrackInfoViews();
		showingTrackInfo = true;
		showContentAd();
		showDialog(2);
	}

	/** The fetch is over. */
	void resetTrackInfo() {
		endTrackInfoFetch();
	}

	/** Shows the new fields in the track info dialog if it is there already. */
	void refreshTrackInfoViews() {
		fillTrackInfoViews();
	}

	/** Shows the content ad under the list as the info opens (the ad stand-in shows none). */
	void showContentAd() {
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
