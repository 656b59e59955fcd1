/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts that carry the filename, playlist id or status
 * name. setStatus writes progress both to a field and to private shared preferences, so the static
 * query methods can read it from any context without a running service. A successful load or
 * expand becomes the static current playlist, which later expand and save requests work on, so a
 * playlist must be loaded or installed first. Cancel requests are caught in onStartCommand and set
 * flags that the worker checks after each stage.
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

/**
 * As an IntentService it hands each intent to onHandleIntent on one worker thread, so requests
 * never overlap, while onStartCommand and the lifecycle callbacks run on the main thread; the
 * fields they share are volatile for that reason.
 */
public class Audio472669_PlaylistManager extends IntentService {

    /**
     * Namespaces the broadcast and request actions, and is also exposed through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.dev.app.georg.alrassi.Audio472669.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dev.app.georg.alrassi.PlaylistManager.";

    /**
     * Broadcast actions.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Intent actions.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent extra names.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * When true on an expand request, the expanded playlist is also written under EXTRA_FILENAME
     * unless that name is empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Read only by load requests; zero or a negative value accepts a file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Preferences
     */
    private static final String PLAYLIST_PREFERENCES_NAME = "com.dev.app.john.doe.Audio472669.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name, which getStatus parses back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Replaced on each load or save, and marked cancelled from the main thread by onStartCommand
     * or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; any load or expand that this instance handles afterwards ends
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for the status name in broadcasts; the static
     * queries read the persisted copy instead.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so it outlives the service instance; expand and save requests read it, and a
     * successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    public Audio472669_PlaylistManager() {
        super("Audio472669_PlaylistManager");
    }
	/**
	 * Opens the file and accepts the playlist only if it is fresh enough; on success it sets FRESH
	 * and passes the playlist to AudioService before returning it. A cancelled or failed open
	 * returns null without changing the status, which leaves the LOADING set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long modificationTimestamp = -1;
                // now is sampled before the open, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    modificationTimestamp = loader.timestamp;
                    long ageMillis = now - modificationTimestamp;
                    // Example: with maxAgeMillis 3600000, a file modified two hours earlier gives
                    // ageMillis 7200000, so the status is STALE and the result stays null; a
                    // timestamp in the future gives a negative age and is rejected too.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two apart through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return result;
    }
	/**
	 * Reads the persisted status, so it works from any component; it gives UNKNOWN when nothing
	 * has been stored yet. valueOf throws IllegalArgumentException if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PLAYLIST_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(Audio472669_PlaylistManager.PREF_STATUS)) {
                String statusName =
                       preferences.getString(Audio472669_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }
	/**
	 * Installs the playlist that the next expand or save request will use.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		Audio472669_PlaylistManager.currentPlaylist = newPlaylist;
	}
    /**
     * A null playlist, a null or empty filename, or an IOException from the write each fall
     * through to ERROR_SAVING and an error broadcast; only a completed write reaches SAVED.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast_intent);
                    // Returning here keeps a successful save from falling through to the error
                    // path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a static query made after this returns sees the new value;
     * the field is set first so broadcasts sent on this thread carry it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREF_STATUS, newStatus.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name, so receivers can tell which failure
     * happened; filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

	static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so callers treat an expansion as
     * busy either way.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaved(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.SAVED;
    }

    /** Whether the manager has the playlist in hand: it is loading or expanding it, and broadcasts it when done. */
    static boolean hasPlaylist(ContextWrapper context) {
        return isLoading(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that a destroy does not cut off a write, while
        // a running or pending load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when no maximum age is given
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An absent or empty filename skips loading and goes straight to ERROR_LOADING
                // below.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a cancel during the read wins even if a
                    // playlist came back.
                    if (cancelled
                            || ((loader != null && loader.isCancelled())
                                    || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = loadedPlaylist;
                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast_intent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, or with LOADING still set
                        // after a failed open; EXTRA_STATUS tells which.
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast_intent);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the static current playlist; without one, the request ends below in
                // ERROR_EXPANDING with no id.
                Playlist playlistToExpand = currentPlaylist;

                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // All four resource ids are needed; a missing one becomes 0, and
                    // getStringArray then throws Resources.NotFoundException.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so the save is still attempted and
                    // savePlaylist rejects it as ERROR_SAVING.
                    final boolean save =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a request cancelled in advance
                    // does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions =
                                        resources.getStringArray(descriptions_res_id);
                                String[] trackTypesStr =
                                        resources.getStringArray(track_types_res_id);

                                // The expander takes only id and title, so the remaining metadata
                                // is copied over by hand.
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypesStr)
                                        .build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives during the expansion
                    // discards the result.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // AudioService is told before the broadcast is sent; a requested save runs
                        // only after the expanded broadcast and moves the status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast_intent);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports the outcome for the static current
                // playlist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
	}
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
	 * request is still running on the worker thread. The cancel intent is still passed to super
	 * and queued, and onHandleIntent then does nothing with it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
	/**
	 * Sets the maximum age to 0L, which loadPlaylist treats as no limit, so loads started through
	 * this helper never end as STALE; intents built without the extra get the one-day default
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472669_PlaylistManager.class);
        intent.putExtra(Audio472669_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio472669_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	public static String getActionPrefix() {
		return ACTION_PREFIX ;
	}

    /**
     * Null until a load, an expand or setCurrentPlaylist supplies a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
}
