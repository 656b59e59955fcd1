/*
 * Runs playlist work on one background thread: queued LOAD, EXPAND and SAVE intents each pass
 * through onHandleIntent, which calls loadPlaylist, a PlaylistExpander or savePlaylist and reports
 * the outcome as a local broadcast whose action starts with ACTION_PREFIX. Every status change
 * goes through setStatus, which writes the enum name to private Shared Preferences, so the static
 * readStatus and is… helpers can query it from any context. The static currentPlaylist is the
 * shared state: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it, so they need
 * a playlist that was loaded or set through setCurrentPlaylist first. CANCEL is caught in
 * onStartCommand before it is queued, where it flags the running loader or expander.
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
 * Service that loads, expands and saves the current playlist. Its status is
 * kept in the Shared Preferences and the results are sent as local
 * broadcasts.
 */

public class Audio472674_PlaylistManager extends IntentService
{
    // Intent actions, extras and Shared Preferences names.
    private static final String ACTION_PREFIX =
            "com.dev.app.georg.alrassi.Audio472674.PlaylistManager.";
    /**
     * The broadcast actions sent below also start with ACTION_PREFIX, so receivers can build them
     * from getActionPrefix() plus the broadcast suffix.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * The extra keys use a different prefix from the actions, so senders and receivers have to use
     * these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX =
            "com.dev.app.georg.alrassi.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * setStatus and the static readStatus must both use this name to see the same stored status.
     */
    private static final String PREFS_NAME =
            "com.dev.app.example.player.Audio472674.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";

    // Current playlist. Can be null, so check before using.
    private static Playlist currentPlaylist;

    // Expands the current playlist; can be cancelled.
    private volatile Playlist.PlaylistExpander expander;
    // Loads or saves playlist files; can be cancelled.
    private volatile Playlist.PlaylistLoader loader;

    // Set when a CANCEL action arrives.
    private volatile boolean cancelled;

    // Sends the result Intents as local broadcasts.
    private LocalBroadcastManager broadcastManager;

    // The current status, also kept in the Shared Preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio472674_PlaylistManager() {
        super("Audio472674_PlaylistManager");
    }

    // Actions
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        // An explicit intent naming this class, so it is delivered to this service.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio472674_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Ensure that the file is always loaded regardless of its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads the playlist from the named file unless it is older than
    // maxAgeMillisecs (no limit when zero or less).
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new PlaylistLoader for each call, kept in the field so onStartCommand() and onDestroy() can
        // mark it cancelled while open() runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        // This local status carries only the result of the catch blocks; FRESH and STALE are
        // written through setStatus directly.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (loader != null) {
            try {
                // The time is taken before open(), so the time spent reading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled or failed without throwing, no status is set here
                // and null is returned; onHandleIntent then checks for cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: now 10,000, timestamp 4,000 gives an age of 6,000; with a maximum
                    // of 5,000 the file is STALE, and with 0 it is loaded. A negative age, meaning
                    // a timestamp after now, is STALE whenever a limit is set.
                    if (maxAgeMillisecs <= 0 || (age >= 0
                            && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Too old, so nothing is returned.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Returning here skips the setStatus(status) below, which is reached only after an
                // exception.
                return playlist;
            } catch (final FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, not as ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            final String name = prefs.getString(PREFKEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Lets receivers build the broadcast action strings, which all start with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE work on, without reading a file.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves the playlist to the named file and broadcasts the result.
    // A new Playlist.PlaylistLoader is used for saving.
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips saving and ends in the ERROR_SAVING
        // broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onStartCommand can flag it, while onDestroy leaves it running
            // because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast the fact that the playlist was saved.
                final Intent intent1 = new Intent();
                intent1.setAction(ACTION_PREFIX
                        + "broadcast.PLAYLIST_SAVED");
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                intent1.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent1);
                // saved is set only after the broadcast, so an IOException from save() leaves it
                // false and the error path below runs.
                saved = true;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so the broadcast carries the ERROR_SAVING
            // just set.
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Save status in Shared Preferences.
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status field into the broadcast, so setStatus has to be called first for
     * receivers to learn the cause; filename and playlistID are added only when not null.
     */
    private void broadcastError(final String filename,
                                final String playlistID) {
        final Intent intent1 = new Intent();
        intent1.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent1.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent1.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent1);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored status rather than the field, so they need only a context and
     * not this service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled, but a loader that is saving is left running
        // while status is SAVING; a running or pending expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions.
     *
     * LOAD loads the playlist from EXTRA_FILENAME unless it is older than
     * EXTRA_MAX_AGE_MILLISECS (one day by default, no limit when zero).
     *
     * EXPAND adds the tracks from the string array resources given by
     * EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
     * EXTRA_TRACK_TYPES_RES_ID to the *current* playlist and saves the
     * result to EXTRA_FILENAME if EXTRA_SAVE_AFTER_EXPANDING is set.
     *
     * SAVE saves the *current* playlist to EXTRA_FILENAME.
     *
     * CANCEL is handled in onStartCommand().
     */

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and
            // SAVE never overlap within one service instance.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAgeMillisecs = intent.getLongExtra
                        (EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a playlist that finished loading just
                    // before CANCEL arrived is discarded and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast the fact that the playlist has loaded.
                        if (playlist != null) {
                            final Intent intent1 = new Intent();
                            intent1.setAction(ACTION_PREFIX
                                    + "broadcast.PLAYLIST_LOADED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful load that was
                            // not cancelled.
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    } else {
                        // Broadcast the fact that the playlist wasn't loaded.
                        final Intent intent1 = new Intent();
                        intent1.setAction(ACTION_PREFIX
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status field, so receivers see STALE, NOT_FOUND or
                        // ERROR_LOADING; after a cancel or failure inside the loader that threw
                        // nothing, it still reads LOADING.
                        intent1.putExtra(EXTRA_STATUS, status.name());
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent1);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlistToBeExpanded = null;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever currentPlaylist holds; when it is null, the result is
                // ERROR_EXPANDING with neither filename nor ID in the broadcast.
                playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded != null) {
                    // Kept so the error broadcasts below name the playlist that was to be
                    // expanded.
                    final String inputID = playlistToBeExpanded.id;
                    // Each resource extra defaults to 0, which is not a valid resource ID, so the
                    // sender has to supply all four string array IDs for getStringArray to find
                    // them.
                    final int filesResID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check: with the flag set, savePlaylist later
                    // rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expanding the current playlist
                    Playlist playlist = null;
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    } else if (playlistToBeExpanded != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new Playlist.PlaylistExpander is created so that it
                            // can be cancelled.
                            expander = new Playlist.PlaylistExpander
                                    (playlistToBeExpanded.id,
                                            playlistToBeExpanded.title);
                            if (expander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResID);
                                final String[] titles =
                                        resources.getStringArray(titlesResID);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResID);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResID);
                                // The input playlist's ID and title go to the constructor, and its
                                // description, annotation, creator and image are copied onto the
                                // expander before expand() and build() run.
                                expander.description =
                                        playlistToBeExpanded.description;
                                expander.annotation =
                                        playlistToBeExpanded.annotation;
                                expander.creator =
                                        playlistToBeExpanded.creator;
                                expander.image =
                                        playlistToBeExpanded.image;
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // As with LOAD, a cancel during expand() takes precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // First notify the service, then broadcast the ID
                        // of the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent intent1 = new Intent();
                            intent1.setAction(ACTION_PREFIX
                                    + "broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist only after
                            // AudioService has been told about it.
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        // If requested, save the expanded playlist.
                        if (saveAfterExpanding) {
                            // Saving runs on the same thread right after the EXPANDED broadcast,
                            // so the status moves on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; when no playlist is current,
                // savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
        // a loader or expander while onHandleIntent is busy with another intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent still goes to super.onStartCommand below, where it is queued, and
            // onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
