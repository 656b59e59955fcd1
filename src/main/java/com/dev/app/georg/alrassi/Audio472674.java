/*
 * Screen whose per-row helpers write the six trackInfo fields that getTrackInfo returns in fixed
 * order. A connectivity receiver, registered from onStart to onStop and guarded by
 * networkReceiverRegistered, cancels a running trackInfoTask and posts the failure toast when the
 * connection drops. Playlist calls go to Audio472674_PlaylistManager's static methods.
 */
package com.dev.app.georg.alrassi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Screen Audio472674: its own playlist, and a row's track info through Audio472674TrackListener,
 * InfoCallback, ShowInfoTask and ErrorToast. It has no player.
 */
public class Audio472674 extends TrackListActivity {

	/**
	 * Package-private so Audio472674InfoCallback and Audio472674ShowInfoTask can write them
	 * directly.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** While the screen is started, a lost connection ends a running fetch with the failure toast. */
	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without it leaves the fetch
			// running; with no trackInfoTask nothing happens.
			if (trackInfoTask != null && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				cancelTrackInfoTask();
				// The toast is posted rather than shown here; the fetch is already ended.
				handler.post(new Audio472674ErrorToast(Audio472674.this));
			}
		}
	};
	/**
	 * Keeps register and unregister paired; unregistering a receiver that is not registered throws
	 * IllegalArgumentException, so a second unregister must be skipped.
	 */
	private boolean networkReceiverRegistered;

	public Audio472674() {
		super("Audio472674", Audio472674_PlaylistManager.class, R.string.Audio472674_activity_title,
				R.layout.audio_list_row_audio472674, R.array.Audio472674_track_files,
				R.array.Audio472674_track_titles, R.array.Audio472674_track_descriptions,
				R.array.Audio472674_track_types);
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerNetworkReceiver();
	}

	@Override
	protected void onStop() {
		unregisterNetworkReceiver();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// onStop has normally unregistered already; the flag makes this call a no-op.
		unregisterNetworkReceiver();
		super.onDestroy();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472674_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472674_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472674_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	StreamMetadataTask.TrackListener newStreamListener(AudioItem item) {
		return new Audio472674TrackListener(this, item);
	}

	@Override
	LocalFileMetadataListener newFileListener(AudioItem item) {
		return new Audio472674InfoCallback(this, item);
	}

	@Override
	Runnable newInfoFallback(AudioItem item) {
		return new Audio472674ShowInfoTask(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new Audio472674ErrorToast(this);
	}

	@Override
	String[] getTrackInfo() {
		// Order is title, artist, album, year, shoutcast, description; a field never set comes
		// back null.
		return new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
				trackInfoDescription};
	}

	/**
	 * A live stream's info, in the order of Audio472674InfoCallback: the status page's figures go in the
	 * shoutcast field.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata info) {
		removeDialog(3);
		unregisterNetworkReceiver();
		trackInfoTitle = streamTitle(item, info);
		trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		// streamStatus fills the shoutcast field; artist, album and year stay empty for a stream.
		trackInfoShoutcast = streamStatus(info);
		trackInfoDescription = item.description;
		registerNetworkReceiver();
		showingTrackInfo = true;
		// The fetch ends before dialog 2 opens.
		cancelTrackInfoTask();
		showDialog(2);
	}

	void registerNetworkReceiver() {
		if (!networkReceiverRegistered) {
			registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			networkReceiverRegistered = true;
		}
	}

	void unregisterNetworkReceiver() {
		if (networkReceiverRegistered) {
			unregisterReceiver(networkReceiver);
			networkReceiverRegistered = false;
		}
	}

	/** Ends the fetch; one still running is cancelled. */
	void cancelTrackInfoTask() {
		if (trackInfoTask != null) {
			// endTrackInfoFetch below runs even when there is no task.
			trackInfoTask.cancel(true);
		}
		endTrackInfoFetch();
	}
}
