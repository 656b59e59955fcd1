package com.dev.app.georg.alrassi;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * What the screens without a player (Audio472665, Audio472674, Audio472677) share. The screen shows its
 * own playlist: its PlaylistManager expands it from the screen's arrays and saves it on the first start,
 * and loads it from its file afterwards. A row's context menu offers its track info, fetched while
 * dialog 3 shows and shown in dialog 2, through the screen's own listeners (its TrackListener,
 * InfoCallback, ShowInfoTask and ErrorToast).
 */
abstract class TrackListActivity extends AndromoActivity implements PlaylistAdapter.ContextMenuListener {

	private static final String EXTRA = "com.dev.app.georg.alrassi.PlaylistManager.extra.";
	private static final int CONTEXT_MENU_SUBMENU_TRACK_INFO = 6;
	/** A saved playlist older than this (24 hours) is expanded again. */
	private static final long MAX_AGE_MILLISECONDS = 86400000L;
	/** Heading, divider and text of the optional fields of dialog 2, in the order of getTrackInfo. */
	private static final int[][] TRACK_INFO_SECTIONS = {
			{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
			{R.id.album_heading, R.id.album_line, R.id.album_text},
			{R.id.year_heading, R.id.year_line, R.id.year_text},
			{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
			{R.id.description_heading, R.id.description_line, R.id.description_text}};

	private final String name;
	private final Class<? extends IntentService> manager;
	private final String managerPrefix;
	private final int titleRes;
	private final int rowLayout;
	private final int[] trackArrays;

	final Handler handler = new Handler();
	Playlist playlist;
	private PlaylistAdapter adapter;
	private LocalBroadcastManager localBroadcastManager;

	/** The row whose info is being fetched, and the fetch. */
	AudioItem pendingTrackInfoItem;
	AsyncTask<?, ?, ?> trackInfoTask;
	private View trackInfoView;
	boolean showingTrackInfo;
	/** The uri of the last live stream whose status page could not be read: it is not asked again. */
	volatile String lastBadHtml;

	/**
	 * @param name        the screen's name, which its manager's actions, broadcasts and file carry
	 * @param trackArrays the ids of its files, titles, descriptions and types arrays
	 */
	TrackListActivity(String name, Class<? extends IntentService> manager, int titleRes, int rowLayout,
			int... trackArrays) {
		this.name = name;
		this.manager = manager;
		this.managerPrefix = "com.dev.app.georg.alrassi." + name + ".PlaylistManager.";
		this.titleRes = titleRes;
		this.rowLayout = rowLayout;
		this.trackArrays = trackArrays;
	}

	// The screen's own manager (its static methods) and track-info pieces.

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract boolean isLoadingOrExpanding();

	/** Its TrackListener: the stream listener, which records a bad stream in lastBadHtml. */
	abstract StreamMetadataTask.TrackListener newStreamListener(AudioItem item);

	/** Its InfoCallback: shows the file tags in dialog 2. */
	abstract LocalFileMetadataListener newFileListener(AudioItem item);

	/** Its ShowInfoTask: shows title and description only. */
	abstract Runnable newInfoFallback(AudioItem item);

	/** Its ErrorToast: closes dialog 3 with the failure toast. */
	abstract Runnable newInfoFailure();

	/** Title, artist, album, year, shoutcast and description, as dialog 2 shows them. */
	abstract String[] getTrackInfo();

	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction().substring(managerPrefix.length());
			if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, or a stale one: it is made again from the arrays.
				expandPlaylist();
			} else if ("broadcast.PLAYLIST_LOADED".equals(action) || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist p = getCurrentPlaylist();
				if (p != null) {
					showPlaylist(p);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(titleRes);

		RecyclerView playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new PlaylistAdapter(this, null, this, null, rowLayout);
		playlistView.setAdapter(adapter);

		IntentFilter intentFilter = new IntentFilter();
		for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
				"PLAYLIST_EXPANDED", "ERROR"}) {
			intentFilter.addAction(managerPrefix + "broadcast." + broadcast);
		}
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);

		if (savedInstanceState != null) {
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
		}
		// While the manager loads or expands, its broadcast brings the playlist.
		if (!isLoadingOrExpanding()) {
			Playlist p = getCurrentPlaylist();
			if (p != null) {
				showPlaylist(p);
			} else {
				loadPlaylist();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("LastBad7Html", lastBadHtml);
	}

	@Override
	protected void onDestroy() {
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			endTrackInfoFetch();
		}
		super.onDestroy();
	}

	private void showPlaylist(Playlist p) {
		playlist = p;
		adapter.setPlaylist(p);
	}

	private Intent managerIntent(String action) {
		return new Intent(managerPrefix + "action." + action, null, this, manager)
				.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
	}

	private void loadPlaylist() {
		startService(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", MAX_AGE_MILLISECONDS));
	}

	/** The manager gets a list without tracks and the ids of the four arrays, and saves what it expands. */
	private void expandPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.baseName = name + "/playlist";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.tag = getClass().getName();
		setCurrentPlaylist(builder.build());
		startService(managerIntent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", trackArrays[0])
				.putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1])
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2])
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3])
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			menu.setHeaderTitle(playlist.getItem(index).title);
			menu.add(CONTEXT_MENU_SUBMENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == CONTEXT_MENU_SUBMENU_TRACK_INFO && playlist != null
				&& playlist.isValidIndex(item.getItemId())) {
			pendingTrackInfoItem = playlist.getItem(item.getItemId());
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// The track info, filled each time it shows; either way of closing it clears showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			trackInfoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					fillTrackInfoViews();
				}
			});
			return trackInfoDialog;

		case 3:
			// Shown while the info is fetched; cancelling it cancels the fetch.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						endTrackInfoFetch();
					}
					removeDialog(3);
				}
			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 3) {
			fetchTrackInfo(pendingTrackInfoItem);
		}
	}

	/**
	 * Starts the fetch of dialog 3: a live stream's status page, unless the stream failed before; an
	 * asset's or a remote file's tags.
	 */
	private void fetchTrackInfo(final AudioItem item) {
		if (item == null) {
			handler.post(newInfoFailure());
		} else if (item.type.isLiveStream()) {
			if (item.uri != null && !item.uri.equals(lastBadHtml)) {
				final StreamMetadataTask.TrackListener listener = newStreamListener(item);
				trackInfoTask = new StreamMetadataTask(new StreamMetadataTask.TrackListener() {
					@Override
					public void onTrackInfo(TrackMetadata trackInfo) {
						listener.onTrackInfo(trackInfo);
					}

					@Override
					public void onTrackError(String uri, int errorCode) {
						// The screen's listener remembers a bad stream; the progress dialog gives
						// way to the failure toast, unless the fetch was cancelled.
						listener.onTrackError(uri, errorCode);
						if (errorCode != StreamMetadataTask.ERROR_CANCELLED) {
							endTrackInfoFetch();
							handler.post(newInfoFailure());
						}
					}
				}).execute(item.uri);
			} else {
				// A known bad stream is not asked again: title and description only.
				handler.post(newInfoFallback(item));
			}
		} else if (item.isAsset()) {
			// Asset paths are relative to the playlist folder when one is set.
			String path = playlist != null && playlist.folder != null && playlist.folder.length() > 0
					? playlist.folder + "/" + item.uri : item.uri;
			try {
				trackInfoTask = new AssetFileMetadataTask(newFileListener(item)).execute(getAssets().openFd(path));
			} catch (IOException e) {
				endTrackInfoFetch();
				handler.post(newInfoFailure());
			}
		} else {
			trackInfoTask = new LocalFileMetadataTask(newFileListener(item)).execute(item.uri);
		}
	}

	/** The fetch is over: cancelling dialog 3 no longer finds it. */
	void endTrackInfoFetch() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** Shows the fields of getTrackInfo in dialog 2, hiding each empty one with its heading, from the top. */
	void fillTrackInfoViews() {
		if (trackInfoView == null) {
			return;
		}
		String[] info = getTrackInfo();
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(info[0] != null && info[0].length() > 0
				? info[0] : getString(R.string.track_has_no_title));
		for (int i = 0; i < TRACK_INFO_SECTIONS.length; i++) {
			String text = info[i + 1];
			int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
			for (int viewId : TRACK_INFO_SECTIONS[i]) {
				trackInfoView.findViewById(viewId).setVisibility(visibility);
			}
			((TextView) trackInfoView.findViewById(TRACK_INFO_SECTIONS[i][2])).setText(text);
		}
		trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}

	/** A live stream's title: the row's title, a blank line, then the song the status page names. */
	String streamTitle(AudioItem item, TrackMetadata info) {
		String newline = System.getProperty("line.separator");
		return info != null && info != TrackMetadata.empty() && info.getSongTitle().length() > 0
				? item.title + newline + newline + info.getSongTitle() : item.title;
	}

	/** The figures of a live stream's status page, a line each; empty when there are none. */
	String streamStatus(TrackMetadata info) {
		if (info == null || info == TrackMetadata.empty()) {
			return "";
		}
		String newline = System.getProperty("line.separator");
		return getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerLimit)
				+ newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ newline + getString(R.string.metadata_max_listeners, info.maxListeners)
				+ newline + getString(R.string.metadata_bitrate, info.bitrate);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(titleRes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return new ActivityHelper().isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** The list alone: the player's ViewStub stays uninflated. */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
