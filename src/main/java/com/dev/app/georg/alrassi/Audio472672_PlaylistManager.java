/*
 * Runs load, expand and save requests for a playlist on the IntentService worker thread and
 * reports each result as a local broadcast. Callers build request intents, for example with
 * createLoadIntent. onHandleIntent dispatches on the action, and the load path, the expand branch
 * and savePlaylist each move the status through a working state to a final one. setStatus also
 * writes that status to shared preferences, so the static getStatus helpers can read it without a
 * service instance. The playlist in the static currentPlaylist is the input for expand and save,
 * and it is replaced after a successful load or expand. Cancel requests are caught in
 * onStartCommand on the main thread, where they set flags that the worker checks between steps.
 */
package com.dev.app.georg.alrassi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472672_PlaylistManager extends IntentService {

    /**
     * Shared prefix of the result broadcast actions; receivers can get it through getActionPrefix
     * to match them.
     */
    private static final String ACTION_PREFIX =
            "com.dev.app.georg.alrassi.Audio472672" + ".PlaylistManager.";

    /**
     * Request actions for onHandleIntent; CANCEL is acted on in onStartCommand instead, so it does
     * not wait behind a running request.
     */
    private static final String ACTION_LOAD = "com.dev.app.georg.alrassi.Audio472672"
            + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dev.app.georg.alrassi.Audio472672"
            + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dev.app.georg.alrassi.Audio472672"
            + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dev.app.georg.alrassi.Audio472672"
            + ".PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through the local broadcast manager; NOT_LOADED and ERROR carry the
     * status name in EXTRA_STATUS so receivers can tell the cause.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * constants rather than rebuild the strings.
     */
    private static final String EXTRA_FILENAME = "com.dev.app.georg.alrassi.PlaylistManager." + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.georg.alrassi.PlaylistManager." + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.georg.alrassi.PlaylistManager." + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dev.app.georg.alrassi.PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dev.app.georg.alrassi.PlaylistManager." + "extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum playlist file age in milliseconds for a load; 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.georg.alrassi.PlaylistManager." + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dev.app.georg.alrassi.PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.georg.alrassi.PlaylistManager." + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dev.app.georg.alrassi.PlaylistManager." + "extra.STATUS";

    /**
     * Static so it outlives a single service instance, since a playlist loaded by one run is the
     * input to a later expand or save request.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; the lasting copy is in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile so the main-thread cancel paths in onStartCommand and onDestroy see the loader or
     * expander the worker thread is using at that moment.
     */
    private volatile com.dev.app.georg.alrassi.Playlist.PlaylistLoader loader;
    private volatile com.dev.app.georg.alrassi.Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request on the main thread and read by the worker before and after its
     * steps.
     */
    private volatile boolean cancelled;

    public Audio472672_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio472672_PlaylistManager");
    }

    /**
     * Reads the last status written by setStatus from the private preferences file, or UNKNOWN if
     * the file or key is absent; the value may come from an earlier run.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                ctx.getSharedPreferences("com.dev.app.sample.player.Audio472672.PlaylistManager",
                        Context.MODE_PRIVATE);
        if ( sp != null && sp.contains("STATUS") ) {
            s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These checks read the persisted status, so they give an answer even when no service instance
     * exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so any existing file is
     * accepted; without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio472672_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Commits synchronously, so a getStatus call right after sees the new value; the preferences
     * file name must match the one read in getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp =
                Audio472672_PlaylistManager.this.getSharedPreferences("com.dev.app.sample.player.Audio472672.PlaylistManager",
                        Context.MODE_PRIVATE);
        if ( sp != null ) {
            SharedPreferences.Editor edit = sp.edit();
            if ( edit != null ) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name; filename and playlist id are added only
     * when non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent b = new Intent();
        b.setAction(ACTION_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            b.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(b);
    }

    /**
     * Returns the playlist only when the load was not cancelled or failed and the file is fresh;
     * otherwise it returns null with the reason in status. Example: a maxFileAge of 86,400,000 and
     * a timestamp 25 hours before the start give a fileAge of 90,000,000, so the status becomes
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxFileAge) {
        Playlist loadedPlaylist = null;
        // Stored in the field before opening so a cancel request can mark this loader while open
        // is running.
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The start time is taken before open, so a slow open does not add to the measured
                // age.
                long startMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if ( !loader.isCancelled() && !loader.hasFailed() ) {
                    long fileAge = startMillis - loader.timestamp;
                    // A negative age means the file timestamp is later than the start time, and
                    // that is also treated as stale.
                    if ( maxFileAge > 0 && ( fileAge < 0 || fileAge > maxFileAge) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Wraps the given playlist in a loader and saves it; a null playlist or a null or empty
     * filename is rejected with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the loader field during the write; onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if ( loader != null ) {
                try {
                    loader.save(this, filename);
                    // SAVED is set before the broadcast so receivers that read the status see the
                    // final value.
                    setStatus(PlaylistStatus.SAVED);

                    Intent b = new Intent();
                    b.setAction(ACTION_PLAYLIST_SAVED);
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(b);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent sends broadcasts, and it only runs after onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress, so destroying the service does
        // not cut a write short; the expander is cancelled in every case.
        if ( status != PlaylistStatus.SAVING ) {
            if ( loader != null && (loader.isPending() || loader.isRunning()) ) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ( expander != null && (expander.isPending() || expander.isRunning()) ) {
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
                // The default when the extra is absent is 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // which is one day.
                final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if ( filename != null && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxFileAge);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was read.
                    if ( !cancelled && !(loader != null && loader.isCancelled()) &&
                            !(expander != null && expander.isCancelled()) ) {
                        if ( playlist != null ) {
                            if ( playlist != null ) {
                                Intent b = new Intent();
                                b.setAction(ACTION_PLAYLIST_LOADED);
                                b.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so a receiver that calls getCurrentPlaylist
                                // gets the new playlist.
                                currentPlaylist = playlist;
                                b.putExtra(EXTRA_FILENAME, filename);
                                b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(b);
                            }
                        } else {
                            // The status extra carries the reason for the null result; it stays
                            // LOADING when the loader failed or was cancelled without throwing.
                            Intent b = new Intent();
                            b.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            b.putExtra(EXTRA_STATUS, status.name());
                            b.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(b);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist from four string-array resources whose ids come
                // from the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if ( playlist != null ) {
                    // Kept so the error broadcasts can name the playlist that was being expanded.
                    String originalPlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after expansion is requested only with the boolean extra and a
                    // filename that is not empty; savePlaylist still rejects a null one.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if ( !cancelled ) {
                        if ( playlist != null ) {
                            Resources res = getResources();
                            if ( res != null ) {
                                expander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);
                                if ( expander != null ) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Selection, playback position and version are copied so the
                                    // expanded playlist keeps those of the current one.
                                    expander.selectedChannel = playlist.selectedChannel;
                                    expander.selectedTrack = playlist.selectedTrack;
                                    expander.playbackPosition = playlist.playbackPosition;
                                    expander.version = playlist.version;

                                    expandedPlaylist = expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        // A cancel before any work returns early and skips the checks below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // Expander cancellation is checked first, so a playlist built after a cancel
                    // is discarded.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);

                    } else if ( expandedPlaylist != null ) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if ( expandedPlaylist != null ) {
                            Intent b = new Intent();
                            b.setAction(ACTION_PLAYLIST_EXPANDED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, as in the load branch.
                            currentPlaylist = expandedPlaylist;
                            b.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(b);
                        }
                        // The save runs in the same worker call, so its SAVED or error broadcast
                        // follows the EXPANDED one.
                        if ( saveAfterExpanding ) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none loaded, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the active loader
     * and expander at once; the cancel intent is still queued by the super call and does nothing
     * in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if ( loader != null ) { loader.state =
                    Playlist.PlaylistLoader.LoadState.CANCELLED; }
            if ( expander != null ) { expander.cancel(); }
            // Stopping the service leads to onDestroy, which cancels again anything still pending
            // or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
