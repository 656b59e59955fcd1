/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action: a load reads
 * a file through a PlaylistLoader and may reject it as stale, an expand rebuilds the current
 * playlist from four string-array resources through a PlaylistExpander and may then save it, and a
 * save writes the current playlist. The resulting playlist is kept in a static field shared by
 * every instance and read through getCurrentPlaylist. Status changes are written both to a field
 * and to private SharedPreferences, so other components can poll them through readStatus and the
 * is* helpers. A cancel request is acted on in onStartCommand on the main thread, flagging the
 * running loader or expander.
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
 * @brief A service that does the work of processing playlists in the background so they aren't interfering
 * with user interaction.
 * 
 * The IntentService calls onHandleIntent(Intent) on a background thread. Processes requests in a FIFO way.
 * 
 * A local broadcast is sent when the playlist has been loaded, expanded or saved, or when an action failed,
 * so routines waiting for it can continue.
 */
public class Audio472670_PlaylistManager extends IntentService {
    private static final String _packageName = "com.dev.app.georg.alrassi";
    private static final String _className = _packageName + ".Audio472670";
    private static final String _prefsName = _className + ".PlaylistManager";
    /**
     * Actions and broadcasts share the class-based prefix while extras use the package-based one,
     * so ACTION_LOAD is "com.dev.app.georg.alrassi.Audio472670.PlaylistManager.action.LOAD" but
     * EXTRA_FILENAME is "com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME".
     */
    private static final String _actionPrefix = _className + ".PlaylistManager.";  
    private static final String _extraPrefix = _packageName + ".PlaylistManager.extra.";
    private static final String _broadcastPrefix = _actionPrefix + "broadcast.";
    private static final String ACTION_LOAD = _actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = _actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = _actionPrefix + "action.SAVE";
    /**
     * Cancel is matched in onStartCommand as soon as it arrives; onHandleIntent does nothing for
     * it.
     */
    private static final String ACTION_CANCEL = _actionPrefix + "action.CANCEL";
    // status of the last playlist operation
    private static final String _statusKey = "STATUS";
    /**
     * Sent by broadcastError with EXTRA_STATUS and, when known, EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID.
     */
    private static final String ACTION_PLAYLIST_ERROR = _broadcastPrefix + "ERROR";
    private static final String EXTRA_STATUS = _extraPrefix + "STATUS";
    private static final String EXTRA_FILENAME = _extraPrefix + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = _extraPrefix + "PLAYLIST_ID";    
    // Broadcast actions 
    private static final String ACTION_PLAYLIST_LOADED = _broadcastPrefix + "PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without cancellation, for example stale or not
     * found; EXTRA_STATUS tells which.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = _broadcastPrefix + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = _broadcastPrefix + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = _broadcastPrefix + "PLAYLIST_SAVED";
    // Parameter names
    private static final String EXTRA_MAX_AGE_MILLISECS = _extraPrefix + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = _extraPrefix + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = _extraPrefix + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = _extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = _extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = _extraPrefix + "SAVE_AFTER_EXPANDING";
    /**
     * Used only when a load intent has no max-age extra: 86,400,000 ms is 24 hours. A value of 0
     * or below turns the staleness check off.
     */
    private static final long _defaultMaxPlaylistAgeMilliSecs = 86400000;
    /**
     * @brief static method to make intent to load
     * @param filename
     */
    /* package */static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472670_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // use good cached version if available
        return intent;
    }
    
    /**
     * @brief helper that loads a file into an in memory playlist.
     * @param filename
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist playlist = null;
        _loader = new Playlist.PlaylistLoader();
        if (_loader != null) {
            try {
                // Now is taken before opening, so time spent reading does not count toward the
                // age.
                final long rightNow = System.currentTimeMillis();
                _loader.open(this, filename);
                if (!_loader.isCancelled() && !_loader.hasFailed()) {
                    final long pastTime = _loader.timestamp;
                    final long diffMillis = rightNow - pastTime;
                    // Stale when a max age is set and the saved timestamp is in the future or
                    // older than it; with max age 86,400,000, a file written 90,000,000 ms ago
                    // gives STALE and one written 1,000 ms ago gives FRESH.
                    if (maxAgeInMilliSecs > 0 && (diffMillis < 0 || diffMillis > maxAgeInMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null; 
                    } else {// its not stale
                        // AudioService is told on this worker thread, before onHandleIntent sends
                        // the LOADED broadcast.
                        playlist = _loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // tell audio service that this playlist is loaded
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Written on the worker thread but read and cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile; it holds whichever loader, for loading or saving, was created
     * last.
     */
    private volatile Playlist.PlaylistLoader _loader;
    
    /**
     * 
     * @param alternateContext
     * @return
     */
    static PlaylistStatus readStatus(ContextWrapper alternateContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences thePrefs = alternateContext.getSharedPreferences(_prefsName, Context.MODE_PRIVATE);
        if (thePrefs != null && thePrefs.contains(_statusKey)) {
            status = PlaylistStatus.valueOf(thePrefs.getString(_statusKey, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Exposes the action prefix so other code can build or match this service's action strings.
     */
    public static String getActionPrefix() {
        return _actionPrefix;
    }
    
    /**
     * Static, so the one loaded playlist outlives each service instance within the process;
     * replaced after a successful load or expand and used by the save action.
     */
    private static Playlist _currentPlaylist;
    
    /**
     * This is the cheap way to have only one playlist loaded
     * 
     * @param newPlaylist
     */
    /* package */static void setCurrentPlaylist(Playlist newPlaylist) {
        _currentPlaylist = newPlaylist;
    }
    
    /**
     * @brief helper tries to save to a file.
     * @param filename
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in _loader while the status is SAVING, which onDestroy checks before cancelling
            // a loader.
            _loader = new Playlist.PlaylistLoader(playlistToSave); 
            if (_loader != null) {
                try {
                    _loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    _broadcaster.sendBroadcast(intent);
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
    
    /**
     * Updates the field used in broadcast extras and persists the name with commit, which writes
     * synchronously, so a broadcast sent right after and any readStatus caller see the new value.
     * Callers must set the status before broadcastError, which copies it into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus newStatus) {
        _status = newStatus;
        SharedPreferences thePrefs = this.getSharedPreferences(_prefsName, Context.MODE_PRIVATE);
        if (thePrefs != null) {
            SharedPreferences.Editor editPrefs = thePrefs.edit();
            if (editPrefs != null) {
                editPrefs.putString(_statusKey,  newStatus.name());
                editPrefs.commit();
            }
        }
    }

    /**
     * IntentService constructor that names the actual service. Subsequently instantiated automatically when an intent
     * is sent to it.
     */
    public Audio472670_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio472670_PlaylistManager");
    }

    /**
     * Set per expand request and, like _loader, read from the main thread for cancellation.
     */
    private volatile Playlist.PlaylistExpander _expander;
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand paths on the
     * worker thread.
     */
    private volatile boolean _cancelled;
    /**
     * Obtained in onCreate, which runs before any request is handled; every broadcast in this
     * class goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager _broadcaster;

    /* package */static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }
    
    /* package */static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /* package */static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expand in progress also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @brief status indicates pending some action: saving or expanding.
     * @return whether we are busy saving
     */
    /* package */static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving as well, since an expand ends in a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        _broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop a pending load unless a save is in progress
        if ( _status != PlaylistStatus.SAVING) {
            // Only a running or pending loader is cancelled, by setting its state as
            // onStartCommand does.
            if (_loader != null && (_loader.isRunning() || _loader.isPending())) {
                _loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
            
        // An active expander is cancelled whatever the status.
        if (_expander != null && ( _expander.isRunning() || _expander.isPending())) {
            _expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests arrive one at a time on the worker thread in the order they were started; a
        // null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to 24 hours, while createLoadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, _defaultMaxPlaylistAgeMilliSecs);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // if not cancelled, success
                    if (_cancelled || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING); 
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Not cancelled but no playlist: the status left by loadPlaylist travels
                        // in EXTRA_STATUS so receivers can tell why.
                        Intent errIntent1 = new Intent();
                        errIntent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        errIntent1.addCategory(Intent.CATEGORY_DEFAULT);
                        errIntent1.putExtra(EXTRA_STATUS, _status.name());
                        errIntent1.putExtra(EXTRA_FILENAME, filename);
                        _broadcaster.sendBroadcast(errIntent1);
                       
                    } else { // playlist != null
                        Intent intent1 = new Intent();
                        intent1.setAction(ACTION_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before broadcasting so receivers
                        // calling getCurrentPlaylist get this one.
                        _currentPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        _broadcaster.sendBroadcast(intent1);
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so a load or expand must have succeeded
                // earlier in the process.
                Playlist loadedPlaylist = _currentPlaylist;
                Playlist pl = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Each of the four ids must name a string-array resource; the default 0 names
                    // none, and getStringArray then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces saving off; for any other value, null
                    // included, the flag decides.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expansion starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            _expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (_expander != null) {
                                String[] fileKeys = resources.getStringArray(filesResId);
                                String[] displayTexts = resources.getStringArray(titlesResId);
                                String[] displayDescriptions = resources.getStringArray(descrResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                // The expander takes the loaded playlist's created date, version
                                // and highest item and sub-item ids before expand adds the
                                // resource entries and build creates the new playlist.
                                _expander.createdDate = loadedPlaylist.createdDate;
                                _expander.version = loadedPlaylist.version;
                                _expander.highestItemId = loadedPlaylist.highestItemId;
                                _expander.highestSubItemId = loadedPlaylist.highestSubItemId;
                                pl = _expander.expand(fileKeys, displayTexts, displayDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion is reported even if build returned a playlist.
                    if (_expander != null && _expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (pl != null) {
                            // Order: status, AudioService, current playlist, broadcast, then the
                            // optional save, which moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Tell audio service that the playlist is expanded
                            AudioService.onPlaylistExpanded(pl);
                            if (pl != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                _currentPlaylist = pl;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                _broadcaster.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(pl, filename);
                            }
                        } else { // pl == null
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist loaded: playlistId is still null, so the error broadcast carries
                    // only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist is saved; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(_currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * @brief convenience routine broadcasts a fail message for given playlist or filename
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent1 = new Intent();
        errIntent1.setAction(ACTION_PLAYLIST_ERROR);
        errIntent1.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent1.putExtra(EXTRA_STATUS, _status.name());
        if (filename != null)
            errIntent1.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errIntent1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        _broadcaster.sendBroadcast(errIntent1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request is acted on at once, before queued requests are handled
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            _cancelled = true;
            if (_loader != null) {
                _loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (_expander != null) {
                _expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
