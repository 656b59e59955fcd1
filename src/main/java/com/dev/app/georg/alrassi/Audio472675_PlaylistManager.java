/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, reports each
 * outcome as a local broadcast, and writes a status name to private shared preferences that the
 * static readStatus helpers read from elsewhere. Loading opens a file through PlaylistLoader,
 * rejects it as stale when its timestamp is outside the allowed age, and stores the result in the
 * static currentPlaylist. Expanding builds a new playlist from that current one plus four
 * string-array resources, and can then save it. A cancel request is handled on the main thread in
 * onStartCommand, which sets flags and loader or expander state that the worker checks after its
 * blocking steps. The loader and expander fields hold the latest job's worker so that onDestroy
 * and cancel can reach it.
 */
package com.dev.app.georg.alrassi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.georg.alrassi.Playlist.PlaylistExpander;
import com.dev.app.georg.alrassi.Playlist.PlaylistLoader;
import com.dev.app.georg.alrassi.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472675_PlaylistManager extends IntentService {

    /**
     * Static initialisation calls getActionPrefix, so ACTION_LOAD becomes that prefix followed by
     * "action.LOAD"; senders and onHandleIntent must compare against these constants.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    static final String BC_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BC_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BC_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BC_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BC_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix than actions, so both sides must use these constants
     * rather than rebuilding the strings.
     */
    static final String EXTRA_STATUS = "com.dev.app.georg.alrassi.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.dev.app.georg.alrassi.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.georg.alrassi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.dev.app.georg.alrassi.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dev.app.georg.alrassi.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.georg.alrassi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.georg.alrassi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.georg.alrassi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus writes to this preferences file and readStatus reads from it; a reader using any
     * context in the app sees the last status written.
     */
    private static final String PREFS_NAME = "com.sample.audioplayer.Audio472675.PlaylistManager";

    /**
     * Static so it outlives a single service instance: IntentService stops after its queue
     * empties, yet a later EXPAND or SAVE still finds the playlist set by an earlier job while the
     * process lives.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled; // true, if the current operation has been cancelled

    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    // -------------------------------------------------------------------------- //

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set before every
        // sendBroadcast call.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any ongoing activities of loader and/or expander
        if (this.status != PlaylistStatus.SAVING) {
            // While the status is SAVING the loader is left alone so a running save is not cut
            // short; otherwise a loading loader is stopped by setting its state directly.
            if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
                // still loading or saving the playlist
                this.loader.state = LoadState.CANCELLED; // cancelled / terminate activity
            }
        }
        // The expander is cancelled whatever the status is.
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            // still parsing or filling a playlist
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because IntentService queues intents for one worker; if it
            // waited behind a long load it would arrive only after that load finished. Acting on
            // arrival lets the running job see the flags partway through.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = LoadState.CANCELLED; // cancelled / terminate activity
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the loader and expander
                // cancellation.
                this.stopSelf();
            }
        }

        // The cancel intent is still queued by super and later reaches onHandleIntent, where the
        // ACTION_CANCEL branch does nothing.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 hours) applies only when the extra is absent;
                // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (!"".equals(filename) && (filename != null)) {

                    // load playlist
                    final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);

                    // A result is reported only if none of the three cancel sources is set: the
                    // service flag, the loader, and an expander left from an earlier job. If any
                    // is set, CANCELLED_LOADING is reported even when a playlist was loaded.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {
                        // playlist loading succeeded
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                // broadcast the fact that we successfully loaded a playlist
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BC_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // loadPlaylist already set the reason (STALE, NOT_FOUND or
                            // ERROR_LOADING); if the loader failed or was cancelled inside open,
                            // the status is still LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // the status of the playlist manager tells the reason, why the playlist failed to load
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // playlist loading aborted
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads this.status, so the status must be set before it is
                        // called.
                        this.broadcastError(filename, null);
                    }
                } else {
                    // filename for playlist loading not specified
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the current playlist with the tracks listed in string-array resources
                this.setStatus(PlaylistStatus.EXPANDING);

                // get the recently loaded playlist that shall be expanded
                final Playlist playlistToExpand = getCurrentPlaylist();
                // Expansion works only on the static current playlist, so a successful load or
                // expansion must come first.
                if (playlistToExpand != null) {
                    String expansionId = playlistToExpand.id; // id of the playlist that was to be expanded
                    // get all the extras from the Intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra set and a non-empty filename; a null filename
                    // passes this test, but savePlaylist then refuses it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // This flag is checked once, before expansion starts; a cancel that arrives
                    // during expand is caught through the expander afterwards.
                    if (this.cancelled) {
                        // expanding has been cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        // expand the playlist
                        if (playlistToExpand != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                // The expander starts from the current playlist's id and title.
                                // Its description, category, source and version are copied below so
                                // the expanded playlist keeps them.
                                this.expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                                if (this.expander != null) {
                                    // Each id must name a string-array resource; 0, the default
                                    // for a missing extra, is not a valid resource id, and
                                    // getStringArray throws Resources.NotFoundException for it.
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    this.expander.description = playlistToExpand.description;
                                    this.expander.category = playlistToExpand.category;
                                    this.expander.source = playlistToExpand.source;
                                    this.expander.version = playlistToExpand.version;

                                    // expand(...).build() produces a new Playlist;
                                    // playlistToExpand stays current until the success path
                                    // replaces it.
                                    expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // The expander was created in this job, so isCancelled reflects a cancel from
                    // onStartCommand or onDestroy during expand; it is checked first so that a
                    // cancelled result is thrown away.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        // playlist expansion has been cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, expansionId);
                    } else {
                        // playlist expansion finished
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before the current playlist is replaced and
                            // before the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                // broadcast the fact that we successfully expanded the playlist
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                                // ERROR_SAVING, and sends its own broadcast.
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // playlist did not expand properly
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, expansionId);
                        }
                    }
                } else {
                    // there is no playlist to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Setting SAVING before the save starts keeps onDestroy from cancelling the saving
                // loader; if there is no current playlist or no filename, the result is
                // ERROR_SAVING.
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // is being handled in onStartCommand
            }
        }

    }

    /**
     * Returns the playlist or null; on null, the status gives the reason, or stays LOADING when
     * the loader reports a cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // get the playlist created from the given file in the playlists directory...
        Playlist theList = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // now is read before open, so time spent opening does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // cancelled or error processing
                } else {
                    final long age = now - this.loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age exceeds the limit and the file is STALE; a future timestamp gives a
                    // negative age and is also stale. A maxAgeMillis of zero or less skips the
                    // check.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        // too old: don't load at all
                        this.setStatus(PlaylistStatus.STALE);
                        theList = null;

                    } else {
                        theList = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist on the worker thread before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(theList);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass;
                // this lets a missing file give NOT_FOUND rather than ERROR_LOADING.
                theList = null;
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                theList = null;
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return theList;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // saved starts true and is cleared on invalid input or IOException, so both failures share
        // one error report at the end.
        boolean saved = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing this.loader makes this save's loader the one that onDestroy and cancel act
            // on; onDestroy leaves it alone while the status is SAVING.
            this.loader = new PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // broadcast the fact that we successfully saved a playlist
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BC_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    saved = false;
                    e.printStackTrace();
                }
            }
        } else {
            saved = false;
        }

        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling worker thread, so the stored status is in place
     * before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // the status is also stored in the preferences, so that it can be read from outside the manager (see readStatus)
        final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // broadcast the fact that a playlist operation failed
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status of a playlist manager contains the reason why a playlist failed to be handled
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // creates an intent of type load
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio472675_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The caller starts the service with this intent; the load then ignores the file's age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // try to read the value from some shared preferences
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            // The stored value is an enum name written by setStatus; valueOf throws
            // IllegalArgumentException for any string that is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status, so they report the last status written, and that
     * value remains after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaved(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.SAVED;
    }

    /**
     * Not synchronized: it is written on the service's worker thread and may be read from any
     * thread.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return "com.dev.app.georg.alrassi.Audio472675.PlaylistManager.";
    }

    /**
     * IntentService needs a name for its worker thread, and the system needs this no-argument
     * constructor to create the service.
     */
    public Audio472675_PlaylistManager() { super("Audio472675_PlaylistManager"); }
}
