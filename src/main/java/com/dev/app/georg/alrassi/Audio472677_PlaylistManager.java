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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472677_PlaylistManager extends IntentService {

	// static final variables of type String
	private static final String PlaylistManager_PREFS_NAME =
			"com.dev.app.georg.alrassi.Audio472677.PlaylistManager";

	private static final String STATUS_PREFERENCE =
			"STATUS";

	/*
	 * Action used by Intents to inform UI activities that a playlist was
	 * successfully loaded in background.
	 *
	 * This broadcast message carries the following extra information:
	 * 	EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.dev.app.georg.alrassi.Audio472677.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/*
	 * Broadcast that the PlaylistManager did not load a playlist
	 *  (e.g. it was stale, not found or could not be read).
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.dev.app.georg.alrassi.Audio472677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/*
	 * Broadcast that the PlaylistManager has saved a Playlist successfully.
	 */
	public static final String ACTION_PLAYLIST_SAVED =
			"com.dev.app.georg.alrassi.Audio472677.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/*
	 * Broadcast that the PlaylistManager has expanded a Playlist successfully.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.dev.app.georg.alrassi.Audio472677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/* Broadcast that an error occurred during an operation. */
	public static final String ACTION_ERROR =
			"com.dev.app.georg.alrassi.Audio472677.PlaylistManager.broadcast.ERROR";

	/**
	 * Action used by Intents to request that a playlist
	 * will be loaded in background.
	 *
	 * This request intent shall carry the following extra information:
	 * 	EXTRA_FILENAME and (optionally) EXTRA_MAX_AGE_MILLISECS
	 */
	private static final String ACTION_LOAD =
			"com.dev.app.georg.alrassi.Audio472677.PlaylistManager.action.LOAD";

	/**
	 * Action intent used to request that the current
	 * Playlist will be expanded.
	 *
	 * This request intent shall carry the following extra information:
	 * 	EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID
	 *  and EXTRA_TRACK_TYPES_RES_ID
	 */
	private static final String ACTION_EXPAND =
			"com.dev.app.georg.alrassi.Audio472677.PlaylistManager.action.EXPAND";

	/*
	 * Action used by Intents to request that the current playlist is saved.
	 */
	public static final String ACTION_SAVE =
			"com.dev.app.georg.alrassi.Audio472677.PlaylistManager.action.SAVE";

	/*
	 * Action used by Intents to request that a PlaylistManager operation is cancelled.
	 */
	public static final String ACTION_CANCEL =
			"com.dev.app.georg.alrassi.Audio472677.PlaylistManager.action.CANCEL";

	/**
	 * Extra parameter used to specify the maximum age of a playlist (in milliseconds)
	 * when loading it. If the playlist that will be loaded exceeded this age, then it
	 * is considered stale and it is not loaded.
	 *
	 * A value of zero (or less) disables the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dev.app.georg.alrassi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// EXTRA_FILENAME
	public static final String EXTRA_FILENAME =
			"com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME";

	/**
	 * Extra parameter used (optionally) for indicating that after an Expand operation
	 * completes successfully, the current Playlist object must be saved
	 * with the filename specified in EXTRA_FILENAME.
	 *
	 * This extra parameter must be added to Intents that carry one of the following actions:
	 *  ACTION_EXPAND
	 *
	 * WARNING If this extra param is NOT added to an Expand Intent, the playlist will
	 * not be saved after the operation completes successfully.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dev.app.georg.alrassi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_FILES_RES_ID =
			"com.dev.app.georg.alrassi.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID =
			"com.dev.app.georg.alrassi.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dev.app.georg.alrassi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dev.app.georg.alrassi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS =
			"com.dev.app.georg.alrassi.PlaylistManager.extra.STATUS";

	// EXTRA_PLAYLIST_ID
	public static final String EXTRA_PLAYLIST_ID =
			"com.dev.app.georg.alrassi.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The loader used by this service to load or save a playlist.
	 * It is stopped by {@link #onDestroy()} and on cancellation.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The expander used by this service to expand the current playlist.
	 * It is stopped by {@link #onDestroy()} and on cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The {@link PlaylistStatus}
	 * of this service.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Whether this service has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The {@link LocalBroadcastManager} that will be used
	 * in order to notify listeners that a new broadcast message
	 * has been sent.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The current {@link Playlist}.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 disables the age check. Without this extra, onHandleIntent would apply its
	 * one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio472677_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, not found or unreadable, with the status set to
	 * match. If the loader was cancelled or failed without throwing, it also returns null and
	 * leaves the status unchanged here, so it stays LOADING. On success the status becomes FRESH
	 * and AudioService is told before the playlist is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null, loaded;
		PlaylistStatus	failureStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from before the file is opened, so the time spent reading
				// does not count toward it.
				final long start = System.currentTimeMillis();

				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Retrieve the milliseconds that have elapsed since
					// the timestamp stored with the playlist
					final long elapsedMillis = start - loader.timestamp;

					// A timestamp in the future (negative elapsed time) also counts as stale. For
					// example, with a max age of 86400000 and a timestamp 90000000 ms before
					// start, the playlist is stale. Both checks apply only when maxAgeMillis > 0.
					if ((maxAgeMillis > 0) &&
							((elapsedMillis < 0) || (elapsedMillis > maxAgeMillis))
							) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						loaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loaded);

						return loaded;
					}
				}

				return playlist;
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(failureStatus);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without a running service instance. Returns UNKNOWN
	 * if no status was ever stored. Enum valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PlaylistManager_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREFERENCE)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * @return the prefix of the names used by this service
	 */
	public static String getPrefsPrefix() {
		return PlaylistManager_PREFS_NAME + '.';
	}

	/**
	 * The current playlist is static, so it is shared by every instance of this service in the
	 * process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast, and so does an IOException. Only a completed save sets SAVED and sends
	 * ACTION_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field makes onDestroy and a cancel request act on this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// Add the filename of the playlist to the intent
				broadcast.putExtra(EXTRA_FILENAME, filename);

				// Send the broadcast...
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is kept in the field and also committed synchronously to preferences, so static
	 * queries like getStatus see it as soon as this returns. The status must not be null, because
	 * its name() is stored.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(
				PlaylistManager_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers set the status before calling this. A
	 * null filename or playlist ID is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the current status to the intent
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Send the broadcast...
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * IntentService needs a no-argument constructor, and the name is given to its worker thread.
	 * The UNKNOWN set here is only in memory and is not written to preferences.
	 */
	public Audio472677_PlaylistManager() {
		super("Audio472677_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		// Call the base class method first
		super.onCreate();

		// The broadcast manager is obtained here, not in the constructor, because the service
		// Context is only usable from onCreate. Every broadcast in this class uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * The {@link IntentService} will handle an Intent that carries one of
	 * the following actions, using the parameters specified:
	 *
	 *  [1]	ACTION_LOAD. The PlaylistManager will attempt to load a playlist.
	 *
	 * 		Intent must carry an extra of type String that contains the filename of the
	 * 		playlist to load, and an extra parameter of type long that contains the maximum
	 * 		age of a playlist (in milliseconds) when loading it.
	 *
	 *  [2] ACTION_EXPAND. The PlaylistManager will attempt to expand the
	 *      current playlist.
	 *
	 * 		Intent must carry extras of type int that contains the resource IDs of the files,
	 * 		titles, descriptions and track types of the tracks that will be included in the playlist.
	 *
	 *  [3] ACTION_SAVE. The PlaylistManager will attempt to save the current playlist
	 *      with the filename carried by the Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// This runs on the worker thread and handles one queued intent at a time.
		if (intent != null) {
			final String	action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so that isLoadingOrExpanding reports true while the file
				// is being read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Default maximum age: one day
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loading and takes priority over the result, so
					// even a loaded playlist is dropped and is not made current. The cancelled
					// flag is set only by a cancel request in onStartCommand.
					if (cancelled || ((loader != null && loader.isCancelled())) ||
							((expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;

							// Add the filename of the playlist to the intent
							broadcast.putExtra(EXTRA_FILENAME, filename);

							// Add the ID of the playlist to the intent
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Send the broadcast...
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// EXTRA_STATUS tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Add the current status to the intent
						broadcast.putExtra(EXTRA_STATUS, status.name());

						// Add the filename of the playlist to the intent
						broadcast.putExtra(EXTRA_FILENAME, filename);

						// Send the broadcast...
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = currentPlaylist, expandedPlaylist = null;

				String playlistId = null;

				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;

					// Each missing resource ID extra defaults to 0, which is not a valid resource
					// ID, so all four extras are required.
					final int
							filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// The filename under which the expanded playlist may be saved
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename)) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										playlistToExpand.id,
										playlistToExpand.title
										);

								if (expander != null) {
									String[] files = resources.getStringArray(filesResId),
											titles = resources.getStringArray(titlesResId),
											descriptions = resources.getStringArray(descriptionsResId),
											trackTypes = resources.getStringArray(trackTypesResId);

									// Copy the properties of the current playlist to the expander
									final Playlist.PlaylistExpander currentExpander = expander;
									// The expander constructor takes only the ID and name, so the
									// remaining metadata is copied across by hand.
									currentExpander.title = playlistToExpand.title;
									currentExpander.author = playlistToExpand.author;
									currentExpander.description = playlistToExpand.description;
									currentExpander.category = playlistToExpand.category;

									expandedPlaylist = currentExpander
											.expand(files,
													titles,
													descriptions,
													trackTypes)
											.build();
								}
							}
						}
					}

					// A cancellation during expansion is checked before the result, so a cancelled
					// expansion is never published or saved.
					if (expander != null) {
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced before the broadcast, so receivers
							// see the expanded playlist.
							currentPlaylist = expandedPlaylist;

							// Add the ID of the playlist to the intent
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							// Send the broadcast...
							broadcastManager.sendBroadcast(broadcast);
						}

						// Does the expanded playlist must be saved?
						if (saveAfter) {
							// The save runs after the EXPANDED broadcast. If it fails, the status
							// ends as ERROR_SAVING, not EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid, and ERROR_SAVING
				// when they are not.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if (

					ACTION_CANCEL.equals(action))

			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent processes intents one after another. A
			// cancel queued there would only arrive after the running load or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Stop the loader and the expander
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stop this service
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
