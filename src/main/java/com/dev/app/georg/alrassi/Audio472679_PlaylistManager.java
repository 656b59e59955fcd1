/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * from a named file, expanding the current playlist with tracks from string-array resources, and
 * saving it to a file. Progress is recorded as a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static readStatus helpers can query it without a service instance.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. The loaded
 * or expanded playlist sits in a static field that the expand and save requests read, so those
 * need an earlier load or setCurrentPlaylist. Cancel intents are handled in onStartCommand, ahead
 * of the queue, and mark the loader and expander cancelled.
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

public class Audio472679_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.dev.app.georg.alrassi.Audio472679.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.dev.app.georg.alrassi.PlaylistManager.";
    /**
     * Holds only the status under KEY_STATUS; readStatus and writeStatus must use this same name
     * and mode.
     */
    private static final String PREFS_NAME = "com.dev.app.jane.doe.Audio472679.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Default maximum age for a load whose intent lacks EXTRA_MAX_AGE: 24 × 3600 × 1000 =
     * 86,400,000 ms.
     */
    private static final long DAY_IN_MILLISECS = 86400000L;

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions reuse ACTION_PREFIX, so receivers can build these names from
     * getActionPrefix() plus the suffix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it survives the service stopping and being recreated while the class stays
     * loaded; load, expand and setCurrentPlaylist write it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these in onHandleIntent, loadPlaylist and
     * savePlaylist, while onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to writeStatus; broadcasts report it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset, so it stays true for the rest of this instance's
     * life and ends later load and expand requests as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio472679_PlaylistManager() {
        super("Audio472679_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, because every outcome of onHandleIntent sends a
        // broadcast through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write is not interrupted; otherwise a
        // running or pending load is marked CANCELLED directly.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (store.isRunning() || store.isPending())) {
            this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (expander.isRunning()
                || expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
     * > 0, so any saved timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio472679_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN until a status has been written; the stored string is always a name() from
     * writeStatus, which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs != null && prefs.contains(KEY_STATUS)
                ? PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaved(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.SAVED;
    }

    /** Whether the manager has the playlist in hand: it is loading or expanding it, and broadcasts it when done. */
    static boolean hasPlaylist(ContextWrapper contextWrapper) {
        return isLoadingOrExpanding(contextWrapper);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Written before validation, so readers see LOADING even for a request that fails
                // at once.
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a day is allowed; createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DAY_IN_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns, so a cancel that arrived during open discards
                // the result; a cancelled expander left from an earlier expand request also
                // counts.
                if (cancelled || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and a failed or cancelled
                // open; the NOT_LOADED broadcast carries that status name so receivers can tell
                // which.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                Playlist expanded = null;
                String currentPlaylistId;
                if (current == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    currentPlaylistId = current.id;
                }

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                // Missing ids default to 0, and getStringArray throws Resources.NotFoundException
                // for an id that does not exist, so callers must pass all four.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent filename gives null, and !"".equals(null) is true, so the save flag is
                // still read; savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {

                    Resources resources = getResources();

                    if (resources != null) {

                        // The expander starts from the current id and title; the next lines copy
                        // options, attributes, metadata and extras so the expanded playlist keeps
                        // them.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.options = current.options;
                            expander.attributes = current.attributes;
                            expander.metadata = current.metadata;
                            expander.extras = current.extras;

                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();

                        }

                    }

                }

                // A cancel received during expansion wins over any result, so nothing is published
                // or saved.
                if (expander != null && expander.isCancelled()) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expanded != null) {
                    writeStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; then currentPlaylist is replaced and receivers
                    // get the new id.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs in the same request after the EXPANDED broadcast, moving status
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or missing filename makes savePlaylist overwrite SAVING
                // with ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job already
     * running on the worker; the intent is still passed to super, and onHandleIntent does nothing
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then repeats the cancellation for a loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first so broadcasts built afterwards carry the new status; commit writes
     * synchronously, so readStatus in other components sees it before the next step runs.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers see the extra missing
     * rather than null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A new loader per request, kept in the field so a cancel or onDestroy can reach it while open
     * runs.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        this.store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.store != null) {

            try {
                long currentTime = System.currentTimeMillis();
                this.store.open(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: now 10,000, saved timestamp 4,000, so savedAgo is 6,000; with
                    // maxAge 5,000 the file is STALE and null is returned. A timestamp later than
                    // now gives a negative age and is also STALE.
                    long savedAgo = currentTime - this.store.timestamp;
                    if (maxAge > 0 && (savedAgo < 0 || savedAgo > maxAge)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch produces a playlist; FRESH is written and AudioService
                        // notified before the caller broadcasts.
                        playlist = this.store.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; it maps to NOT_FOUND, any other I/O failure to ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                writeStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                writeStatus(status);
            }

        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist and a null or empty filename before touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist and replaces the field, so onDestroy, seeing status
        // SAVING, leaves it running.
        this.store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);

            // SAVED is written and broadcast only if save returned without throwing; an
            // IOException leads to ERROR_SAVING and an error broadcast instead.
            writeStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }
    }
}
