package com.dev.app.georg.alrassi;

/**
 * Screen Audio472665: its own playlist, and a row's track info through Audio472665TrackListener,
 * InfoCallback, ShowInfoTask and ErrorToast. It has no player.
 */
public class Audio472665 extends TrackListActivity {

	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	public Audio472665() {
		super("Audio472665", Audio472665_PlaylistManager.class, R.string.Audio472665_activity_title,
				R.layout.audio_list_row_audio472665, R.array.Audio472665_track_files,
				R.array.Audio472665_track_titles, R.array.Audio472665_track_descriptions,
				R.array.Audio472665_track_types);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472665_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472665_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472665_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	StreamMetadataTask.TrackListener newStreamListener(AudioItem item) {
		return new Audio472665TrackListener(this, item);
	}

	@Override
	LocalFileMetadataListener newFileListener(AudioItem item) {
		return new Audio472665InfoCallback(this, item);
	}

	@Override
	Runnable newInfoFallback(AudioItem item) {
		return new Audio472665ShowInfoTask(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new Audio472665ErrorToast(this);
	}

	@Override
	String[] getTrackInfo() {
		return new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
				trackInfoDescription};
	}

	/**
	 * A live stream's info, in the order of Audio472665InfoCallback: the status page's figures go in the
	 * shoutcast field.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata info) {
		removeDialog(3);
		resetTrackInfo();
		trackInfoTitle = streamTitle(item, info);
		trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = streamStatus(info);
		trackInfoDescription = item.description;
		refreshTrackInfoViews();
		showingTrackInfo = true;
		dismissTrackInfoDialog();
		showDialog(2);
	}

	/** The fetch is over. */
	void resetTrackInfo() {
		endTrackInfoFetch();
	}

	/** Shows the new fields in dialog 2 if it is there already. */
	void refreshTrackInfoViews() {
		fillTrackInfoViews();
	}

	/** Closes an info dialog still open, so the new info opens in a fresh one. */
	void dismissTrackInfoDialog() {
		removeDialog(2);
	}
}
