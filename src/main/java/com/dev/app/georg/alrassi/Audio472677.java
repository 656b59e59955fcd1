package com.dev.app.georg.alrassi;

import android.widget.LinearLayout;

/**
 * Screen Audio472677: its own playlist, and a row's track info through Audio472677$16..$19. It has
 * no player.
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
		return new Audio472677$16(this, item);
	}

	@Override
	LocalFileMetadataListener newFileListener(AudioItem item) {
		return new Audio472677$17(this, item);
	}

	@Override
	Runnable newInfoFallback(AudioItem item) {
		return new Audio472677$18(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new Audio472677$19(this);
	}

	@Override
	String[] getTrackInfo() {
		return new String[]{trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription};
	}

	/** A live stream's info, in the order of $17: the status page's figures go in the shoutcast field. */
	void handleTrackMetadata(AudioItem item, TrackMetadata metadata) {
		removeDialog(3);
		setBack();
		trackTitle = streamTitle(item, metadata);
		trackArtist = trackAlbum = trackYear = "";
		trackShoutcast = streamStatus(metadata);
		trackDescription = item.description;
		trackInfoMenu();
		showingTrackInfo = true;
		showJokerads();
		showDialog(2);
	}

	/** Sets the screen back from fetching: the fetch is over. */
	void setBack() {
		endTrackInfoFetch();
	}

	/** Shows the new fields in the track info dialog if it is there already. */
	void trackInfoMenu() {
		fillTrackInfoViews();
	}

	/** Shows the content ad under the list as the info opens (the ad stand-in shows none). */
	void showJokerads() {
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
