/*
 * Runs playlist work on IntentService's single worker thread. Load intents read a saved playlist
 * and check its age, expand intents build a fuller playlist from four string-array resources, and
 * save intents write the current playlist to a file. Expand and save act on the static
 * currentPlaylist, so a load, an expand or setCurrentPlaylist must fill it first. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, where the static helpers read
 * it from any Context, and results go out as local broadcasts. Cancel intents are handled in
 * onStartCommand, outside the queue, by flagging the running loader or expander.
 */
package com.dev.app.georg.alrassi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472665_PlaylistManager extends IntentService {

	/**
	 * Request actions; these and the broadcast actions below all begin with the string
	 * getActionPrefix returns.
	 */
	private static final String ACTION_LOAD = "com.dev.app.georg.alrassi.Audio472665.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dev.app.georg.alrassi.Audio472665.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dev.app.georg.alrassi.Audio472665.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dev.app.georg.alrassi.Audio472665.PlaylistManager.action.CANCEL";

	/**
	 * Results go out through LocalBroadcastManager, so only receivers in this process get them,
	 * and each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.georg.alrassi.Audio472665.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.georg.alrassi.Audio472665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.georg.alrassi.Audio472665.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.georg.alrassi.Audio472665.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dev.app.georg.alrassi.Audio472665.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by requests and broadcasts; unlike the actions, they do not start with the
	 * action prefix.
	 */
	private static final String EXTRA_FILENAME = "com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.georg.alrassi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dev.app.georg.alrassi.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dev.app.georg.alrassi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_ARRAY_RES_ID = "com.dev.app.georg.alrassi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ARRAY_RES_ID = "com.dev.app.georg.alrassi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = "com.dev.app.georg.alrassi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = "com.dev.app.georg.alrassi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.georg.alrassi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * SharedPreferences file and key that hold the name of the last PlaylistStatus, read back by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.dev.app.example.player.Audio472665.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set on the worker thread and read by onStartCommand and onDestroy on the main thread, hence
	 * volatile; loader is replaced for each load and each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent; checked after a load and before an expand.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status; broadcastError sends its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives one service instance within the process; set on load, replaced on
	 * expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	public Audio472665_PlaylistManager() {
		// The name labels IntentService's worker thread.
		super("Audio472665_PlaylistManager");
	}

	/**
	 * Max age 0 means loadPlaylist applies no age limit, so a saved playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio472665_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.dev.app.georg.alrassi.Audio472665.PlaylistManager.";
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before super queues it, so a cancel takes
	 * effect while earlier work is still inside onHandleIntent; the queued cancel intent itself is
	 * then ignored there.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override public void onDestroy() {
		// A loader still working while status is SAVING is a save in progress and is left to
		// finish; otherwise a running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms is 24 hours; it applies only when the extra is
				// absent, since createLoadIntent always puts 0.
				final long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name is reported as ERROR_LOADING without creating a loader.
				if ((null != fileName) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, ageLimit);
					// Any of the three cancel signals turns even a loaded playlist into a
					// CANCELLED_LOADING error, and currentPlaylist then stays unchanged.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// A null playlist gets here with the status loadPlaylist left, such as
							// STALE, NOT_FOUND or ERROR_LOADING, and that status is sent as
							// EXTRA_STATUS.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist source = currentPlaylist;
				if (null != source) {
					String playlistId = source.id;
					Playlist build = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a name other than the empty string; a null name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(fileName)
						&&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived earlier stops the expansion before any resource is
					// read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before expanding so that onStartCommand or
							// onDestroy can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (null != expander) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descs = resources.getStringArray(descsResId);
								final String[] types = resources.getStringArray(typesResId);
								// The result keeps the source's id, title, creator, location,
								// annotation and image; the four arrays are passed in the order
								// files, titles, descriptions, types.
								expander.creator = source.creator;
								expander.location = source.location;
								expander.annotation = source.annotation;
								expander.image = source.image;
								build = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					// Cancellation wins over a finished build, whose result is discarded while
					// currentPlaylist stays as it was.
					if ((null != expander) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (build != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before currentPlaylist is replaced and the
							// broadcast goes out.
							AudioService.onPlaylistExpanded(build);
							if (build != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = build;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, build.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED and then SAVED or an error.
							if (saveAfter) {
								savePlaylist(build, fileName);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no source playlist, the error broadcast carries neither a file name nor
					// an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; savePlaylist reports a null playlist or
				// name as ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
	 * the saved timestamp is within ageLimit. Otherwise it returns null, and a cancelled or failed
	 * loader leaves the caller's LOADING status in place.
	 */
	private Playlist loadPlaylist(final String fileName, final long ageLimit) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before opening, so age is measured from when the load started.
				final long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long then = loader.timestamp;
					final long age = now - then;
					// An ageLimit of 0 or less disables the check; otherwise age must lie in
					// 0..ageLimit, so a future timestamp also counts as stale. With the one-day
					// default, a file saved 2 hours ago gives 7,200,000 and is FRESH, while one
					// saved 25 hours ago gives 90,000,000 and is STALE.
					if ((ageLimit <= 0) || (age >= 0 && age <= ageLimit)) {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException f) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes through a new loader wrapping the playlist, which replaces the loader field. Status
	 * goes from SAVING to SAVED, or to ERROR_SAVING with an error broadcast when an argument is
	 * missing or the write throws.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (null == playlist || null == fileName || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the preference in step; commit writes synchronously, so readStatus sees
	 * the value once this returns. Call this before broadcastError, which reports the field.
	 */
	private void updateStatus(final PlaylistStatus value) {
		status = value;
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Extras are added only when non-null, so receivers must treat both the file name and the
	 * playlist id as optional.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when no status is stored; a stored name goes through PlaylistStatus.valueOf,
	 * which throws IllegalArgumentException for a name that is not a constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxtWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctxtWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Reads the persisted status rather than the service field, so it works from any Context.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctxtWrapper)
	{
		final PlaylistStatus status = readStatus(ctxtWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper ctxtWrapper)
	{
		final PlaylistStatus status = readStatus(ctxtWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctxtWrapper)
	{
		final PlaylistStatus status = readStatus(ctxtWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
