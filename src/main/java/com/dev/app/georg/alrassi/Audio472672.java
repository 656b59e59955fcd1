/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService for playback and a
 * bound AudioCacheService for downloads. onCreate either builds the playlist straight from
 * resource arrays or asks the Audio472672_PlaylistManager service to load or expand it. The
 * manager replies by broadcast, and PlaylistManagerReceiver installs the resulting playlist, syncs
 * it with the playback service, redraws the list and starts a CacheSyncTask. onStart binds both
 * services and registers the local broadcast receivers, and onStop undoes all of it. Shuffle and
 * repeat modes persist in a named preferences file; scroll position and play state go to the
 * activity's own preferences. Track info passes through a wait dialog and background metadata
 * tasks into an info dialog.
 */
package com.dev.app.georg.alrassi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons, and the PlaylistAdapter calls
 * back into it for row taps and row context menus.
 */
public class Audio472672 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // ActivityHelper object to do the actual work for us
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    // Receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Broadcast manager
    private LocalBroadcastManager broadcastManager;
    
    /**
     * At most one cache sync is tracked at a time: syncCache cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    // Player type
    private PlaybackType playerType = PlaybackType.STREAM;
    // UI elements
    private int swatchColor;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Placeholder colours until applyThemeColors runs at the end of onCreate. Primary marks active
     * controls and secondary marks inactive ones, which is how the shuffle and repeat icons show
     * their state.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the audio theme id has not been read yet; onCreate fills it once.
     */
    int audioThemeId = -1;
    // Track info dialog box
    private View trackInfoView;
    /**
     * Saved scroll offset of the info dialog's scroll view; set to 0 for each new lookup so fresh
     * info opens at its top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of the info dialog. showTrackInfo or the file metadata
     * listener writes them, onSaveInstanceState and onCreate carry them across recreation, and
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up; the dialog's OK and cancel handlers clear it. When it is
     * true at creation, the playlist is reloaded with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. The context menu sets it before showing the wait
     * dialog, onPrepareDialog for that dialog reads it to start the lookup, and it is saved as a
     * parcelable so an unfinished lookup can be restarted after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the wait dialog or destroying the
     * activity can cancel it.
     */
    HttpAsyncTask pendingTask;
    /**
     * Uri of a stream whose metadata lookup is remembered as bad; isNotLastBadHtml compares
     * against it so that stream is not queried again. It is volatile so a write made on another
     * thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. The binder holds only
     * a reference that can yield null, which is why nearly every use is null-checked.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested is set before bindService is called, so onStart does not bind twice
     * while a connection is still pending, and onStop unbinds even if the connection never
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    // Cache player
    private AudioCacheApi cacheController;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The last text passed to setTrackTitle. It survives recreation through the saved state, and
     * it is compared with the no_track string to decide whether a status may be overwritten.
     */
    private String statusText;
    private Playlist playlist;
    
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track arrays contain files that need expanding. It decides between loading or
     * expanding through the manager and building the list directly, and it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * playPending asks for the playlist to start from index 0 once both playlist and service are
     * ready. autoPlayTrack carries the "AutoPlayTrack" intent extra, with -1 meaning none, and it
     * takes priority over playPending. Whichever of onServiceConnected or refreshAdapter sees both
     * ready first consumes them.
     */
    private boolean playPending;
    private int autoPlayTrack = -1;
    
    /**
     * startProgressPending records that the refresh item should show progress once the options
     * menu exists. refreshNeeded decides whether the refresh item is kept in the menu at all.
     */
    private boolean startProgressPending;
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    
    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's, redraws the controls and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its stored reference is dereferenced; that
            // reference can yield null, hence the audioService checks below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            // We might have reconnected after orientation change, so update the UI with the latest data
            refreshPlaybackUi();
            
            // If player is paused, disable the status flasher
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }
            
            // If we have a playlist, and the service has no playlist, give it ours;
            // if the service has the same playlist, use it instead of ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or empty counts as none, so the service takes
                // ours from position 0 with auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Music service has no playlist, so set it to ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // autoPlayTrack takes priority over playPending
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playPending = false;
                }
                else if (playPending) {
                    playTrackAt(0);
                    playPending = false;
                }
            }
            
            // The icons are redrawn from the stored modes, which getShuffleMode and getRepeatMode
            // read from preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it names the service's data files and runs the
     * first cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The service's current and preloaded file names are set before syncCache, so the sync
            // runs against this activity's cache data.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio472672_cache.dat");
            // CacheSyncTask does nothing without cacheService, so the sync only becomes useful
            // from this point.
            syncCache();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }
    };
    // Context menu flags
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    // Permission requests
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    // Dialog IDs
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_WAIT_FOR_INFO = 3;
    // Permission request data
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    
    /**
     * A no-argument Handler uses the looper of the thread that creates it, and the activity is
     * constructed on the main thread, so runnables posted here run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * 20000 ms, so the wait dialog gives up after 20 seconds without track info.
     */
    private static final long TRACK_INFO_TIMEOUT_MS = 20000;
    /**
     * At most one timeout is pending at a time; startInfoTimeout and cancelInfoTimeout replace or
     * remove it.
     */
    private Runnable infoTimeout;
    /**
     * Copies the service's position into the seek bar and time text, then reposts itself through
     * the seek bar every 1000 ms for as long as the service reports playing. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    
                    // If we're still playing, repeat the update after one second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick flips blinkOn, so successive calls alternate the current time view between visible
     * and invisible; startBlinking and the pause paths start and stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    // Display data
    private int screenRotation = -1;
    /**
     * Created on first use by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Sets a track as ringtone, notification or alarm once storage write permission is held. The
     * request is stored as pending first, so a later permission result can finish it. When
     * permission is already granted, the request code picks the sound type; for example code 3
     * with index 4 calls setAsSound(4, TYPE_ALARM), and then the pending fields are cleared.
     */
    private void applySoundWithPermission(final int requestCode, final int itemIndex) {
        // Store pending data
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        
        // Check for permissions
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Explain to user if necessary
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When Android suggests a rationale, the user is asked first and permission is
            // requested only after OK.
            if (shouldShow) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // If the user accepts, obtain the permissions
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is passed along, so
                                // onRequestPermissionsResult can map the answer back to the same
                                // sound type.
                                ActivityCompat.requestPermissions(Audio472672.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            // Declining clears the pending data, so a later result cannot act on a
                            // stale row index.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                    
                }, new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button counts as declining.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                    
                });
            } else {
                // No explanation needed, just request permissions
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permissions granted, do the work
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    /**
     * Asks the manager service to load this activity's playlist JSON, passing the largest age the
     * caller accepts in milliseconds. The outcome comes back as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.dev.app.georg.alrassi.Audio472672.PlaylistManager.action.LOAD", null, this, Audio472672_PlaylistManager.class);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME", "Audio472672_playlist.json");
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Fills the info dialog fields for a stream from its metadata and shows the dialog. The
     * pending fields are cleared on the calling thread right away, while the dialog work is posted
     * to the handler because it touches views and must run on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Clear our active item flags
        pendingTask = null;
        pendingItem = null;
        
        // Add a Runnable here to show the track info popup
        if (handler != null) {
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    // If we currently have the wait-for-track-info dialog up,
                    // remove it here (we will put up another dialog now)
                    removeDialog(DIALOG_WAIT_FOR_INFO);
                    cancelInfoTimeout();
                    
                    //If we have track metadata
                    String properties = "";
                    // Identity comparison: a TrackMetadata other than the one returned by
                    // TrackMetadata.empty() is treated as real data.
                    if (info != null && info != TrackMetadata.empty()) {
                        // Get lines
                        String lineSeparator = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        // The song title is placed under the playlist title with a blank line
                        // between; for example "Radio" and "Song A" give "Radio", two line
                        // separators, then "Song A". An empty song title leaves just "Radio".
                        trackInfoTitle = description.length() > 0 ? item.title + lineSeparator + lineSeparator + description : item.title;
                        
                        // Get properties
                        String status = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        String listenersPeak = getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        String listenersMax = getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        // Status and the three listener lines each end with a line separator, and
                        // bitrate comes last without one.
                        properties = status + listeners + listenersPeak + listenersMax + bitrate;
                    }
                    else {
                        // Without metadata the title alone is shown, and the empty properties
                        // string makes onPrepareDialog hide the Shoutcast section.
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = properties;
                    // Stream metadata carries no artist, album or year, so these are blanked and
                    // their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    // Show dialog
                    showingTrackInfo = true;
                    // The fields must be set before this call, because onPrepareDialog copies them
                    // into the views when the dialog is shown.
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }
    /** Closes the wait dialog with the failure toast if no track info came in time. */
    private void startInfoTimeout() {
        // Cancelling first keeps a single pending timeout, and restarting gives every lookup a
        // full 20-second window.
        cancelInfoTimeout();
        infoTimeout = new Audio472672ErrorToast(this);
        handler.postDelayed(infoTimeout, TRACK_INFO_TIMEOUT_MS);
    }

    /**
     * Called whenever a lookup ends, whether by result, error or cancel, so the failure toast
     * cannot appear after the info has been shown.
     */
    void cancelInfoTimeout() {
        if (infoTimeout != null) {
            handler.removeCallbacks(infoTimeout);
            infoTimeout = null;
        }
    }

    /** Clears the lookup that is ending, so dialog 2 shows fresh info from its top. */
    void prepareTrackInfoDialog() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Package-visible entry point that redraws the player controls through refreshPlaybackUi.
     */
    void updateUi() {
        refreshPlaybackUi();
    }

    /** Brings the cache states of the playlist's tracks in line with the files and the player. */
    private void syncCache() {
        // A cancelled task stops its loop at the next isCancelled check and skips its redraw in
        // onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads all of its state through this reference, so it has to be set before
        // execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Returns false for a null uri as well as for the remembered one, so neither case starts a
     * metadata lookup; for example, with lastBadHtml equal to "u", the uri "u" gives false.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    /**
     * Asks the manager service to write the current playlist to the activity's JSON file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dev.app.georg.alrassi.Audio472672.PlaylistManager.action.SAVE", null, this, Audio472672_PlaylistManager.class);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME", "Audio472672_playlist.json");

        // Hand the playlist to PlaylistManager through a static variable instead of an Extra
        Audio472672_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, stores it in the
     * audio preferences and optionally shows a toast. Switching to SHUFFLE reshuffles the local
     * list.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        // Set shuffle mode on our own playlist
        if (playlist != null) {
            playlist.playlistMode = mode;
            // Generate a new shuffle playlist if necessary
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        // Set shuffle mode if needed on the service's playlist
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.playlistMode = mode;
                
                // The service's own list is reshuffled only when there is no local playlist or its
                // track list differs from ours; when the track lists match, only its mode is
                // changed.
                if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameTrackList(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        // Save shuffle mode for this activity in shared preferences
        updateShuffleIcon(mode);
        // Stored as the enum name under "PLAYLIST_MODE", which getShuffleMode reads back with
        // valueOf.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Redraws the shuffle button. SHUFFLE keeps the current drawable and colours it primary;
     * SEQUENTIAL and any other mode reset the shuffle drawable and colour it secondary.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Redraws the repeat button: OFF uses the repeat icon in secondary, ALL_TRACKS the repeat icon
     * in primary, and ONE_TRACK the repeat-one icon in primary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int iconId;
            switch (mode) {
                case OFF:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(iconId));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(iconId));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iconId = R.drawable.ic_repeat_one_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(iconId));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(iconId));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Pushes a repeat mode to the service first and then to the activity's playlist, redraws the
     * icon, stores the mode under "REPEAT_MODE" and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set repeat mode on service's playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        // Set repeat mode on our own playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        // Update icon
        updateRepeatIcon(mode);
        
        // Save repeat mode for this activity in shared preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * The same listener is attached to OK and Cancel, so callers tell them apart by the button
     * argument. The cancel listener covers back-press and outside taps, which press neither
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog d = builder.create();
        d.show();
    }
    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. Only the playlist
     * settings are built here, with no tracks, and they are handed over through a static field;
     * the tracks are named by array resource ids for the manager to read. The manager is asked to
     * save after expanding, and it replies with PLAYLIST_EXPANDED or ERROR. The refresh item shows
     * progress meanwhile.
     */
    private void expandPlaylist() {
        // Fire expander intent
        Intent intent = new Intent("com.dev.app.georg.alrassi.Audio472672.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio472672_PlaylistManager.class);
        
        // Set up expander data
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.baseName = "Audio472672/playlist_902618_532887_472672";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.tag = getClass().getName();
        // This static handoff is read by the manager service, and the finished playlist comes back
        // through the same accessor in PlaylistManagerReceiver.
        Audio472672_PlaylistManager.setCurrentPlaylist(expander.build());
        
        // Pass all arrays as resource IDs so they can be read in the background
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472672_track_files);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472672_track_titles);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472672_track_descriptions);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472672_track_types);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME", "Audio472672_playlist.json");
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        // Show refresh item
        updateRefreshItem();
    }
    
    
    /**
     * Returns the stored repeat mode, defaulting to OFF when none is stored. valueOf never returns
     * null, so whenever preferences are available the result comes from them; the playlist,
     * service and OFF fallbacks apply only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        
        // Get mode from preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null){
            // Get from playlist
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            // Get from service
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            // Out of luck, set to nothing
            else{
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    
    /**
     * Returns the stored shuffle mode, defaulting to SEQUENTIAL. As with getRepeatMode, the
     * playlist and service fallbacks are reached only when the preferences are null.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;

        // Get mode from preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeName);
        }
        if (mode == null) {
            // Get from playlist
            if (playlist != null) {
                mode = playlist.playlistMode;
            }
            // Get from service
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            // Out of luck, set to nothing
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    
    /**
     * Writes the first fully visible row to the activity's private preferences, together with the
     * playlist's player state and current track when a playlist exists. Nothing is saved before a
     * layout manager exists. A position of -1 (no row fully visible) is stored as 0, and
     * refreshAdapter scrolls back to "listIndex".
     */
    private void savePlaybackState() {
        // Save current list index and playback state in shared preferences
        if (layoutManager != null) {
            // Get current visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    
                    // Audio playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentTrackIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when a service is bound, a playlist exists and the service holds the same
     * playlist. Most control updates and every service broadcast are gated on this.
     */
    private boolean isPlayingCurrentPlaylist(){
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * From API 23 the WRITE_SETTINGS grant must be checked at runtime; below that this always
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    /**
     * Only PHONE_TYPE_NONE counts as no telephony, and a missing manager counts as available. The
     * result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean isTelephonyAvailable() {
        // Get telephony manager
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        /*
         * Phone type:
         * PHONE_TYPE_NONE: 0
         * PHONE_TYPE_GSM: 1
         * PHONE_TYPE_CDMA: 2
         * PHONE_TYPE_SIP: 3
         */
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    
    
    /**
     * Shows progress on the refresh item when the menu exists. Otherwise it records the request,
     * and onCreateOptionsMenu calls this again once the item is found.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }
    
    
    /**
     * Collapses the progress and drops any deferred request, so a menu created later shows no
     * progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }
    
    
    /**
     * Hands the given playlist to the service, keeping the index of the track the service is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist skips the index work and simply receives newPlaylist
            // below.
            if (servicePlaylist != null) {
                Playlist.sync();
                // The index work runs only when the service's playlist does not match the
                // activity's current one. In that case a service playlist that is also not the
                // same as newPlaylist is left alone, and the method returns without replacing it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    //Keep index (it may be set to -1 if service has no track)
                    int serviceIndex = servicePlaylist.getCurrentTrackIndex();
                    
                    //If the service is playing the same track at a different index, follow it
                    if (serviceIndex == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    // An invalid index, such as -1 when the service has no track, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentTrackIndex(serviceIndex);
                    }
                }
                // Copying the service's state lets the list draw the same play or pause state the
                // service is in.
                newPlaylist.playerState = audioService.getState();
            }
            
            // Update service
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    
    /**
     * Handles the manager's broadcasts. Loaded and expanded playlists are installed, a missing
     * file triggers an expansion, and an expansion error stops the refresh progress. A SAVED
     * broadcast and the other error statuses change nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.dev.app.georg.alrassi.Audio472672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. It is true when a service exists
                // and either has no playlist or holds the same one as the old field; for example,
                // a service playing another playlist gives false and is not disturbed.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                         !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes are read before the swap and applied to the new playlist, so
                // the user's choices replace whatever modes the manager's playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // A null handoff means nothing was delivered, and the current playlist is kept.
                Playlist managerPlaylist = Audio472672_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshAdapter();
                    syncCache();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // The installed playlist is written back to the file through the manager.
                    savePlaylistToFile();
                    
                    // Uses the decision taken before the swap to hand the new playlist to a
                    // service that had none or had the old one.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    // Update the UI with the latest data
                    refreshPlaybackUi();
                    
                    // If player is paused, disable the status flasher
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.dev.app.georg.alrassi.Audio472672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If file is not found, expand the library
                expandPlaylist();
            } else if ("com.dev.app.georg.alrassi.Audio472672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that there is no save here and no playback
                // UI refresh. The refresh progress is hidden even when nothing was delivered.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                         !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio472672_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshAdapter();
                    syncCache();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.dev.app.georg.alrassi.Audio472672.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name and is parsed with valueOf.
                String extra = intent.getStringExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    
    
    
    /**
     * Checks each precondition in turn, with its own toast on failure: external storage mounted, a
     * playlist, a valid row, a track that is not a live stream, and telephony for ringtones. It
     * then hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get item
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeLabel puts the type's name into the message, for example the
                        // alarm sound label for TYPE_ALARM.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start intent for SetRingtoneService
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.georg.alrassi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dev.app.georg.alrassi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Shows exactly one of play and pause. Pause appears only when the caller reports playing and
     * the service is on this activity's playlist. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playButtons = (playing && isPlayingCurrentPlaylist());
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Looks the view up lazily and caches it; onStop does not drop this one, so it persists for
     * the activity's life.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }
    /**
     * Also creates the timeCurrentView reference that the blink timer and startBlinking need.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    
    /**
     * Rewinds the seek bar and the current time text to zero, and finds the seek bar first if
     * onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * Hands the playlist to the service and starts playing the given track.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            // The local index is set first, so the playlist handed to the service already points
            // at the chosen track.
            playlist.setCurrentTrackIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The service is asked to play only when the adapter has an item at this index and a
        // service is bound; otherwise only the local index changes.
        if ((adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The chosen index also travels in the intent as TRACK_INDEX.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX", itemIndex);
            startService(serviceIntent);
            // Dropping the cached title view makes refreshPlaybackUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // When the connection is gone, the activity rebinds and lets onServiceConnected redraw
            // the UI, instead of redrawing now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved "listIndex". A pending auto-play starts only when the service is stopped, or
     * paused on a different playlist. For example, a service paused on this same playlist is not
     * restarted, yet the pending flags are still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472672));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Restore previous scroll index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        
        // If we were waiting to start playing the list, do it here
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playPending = false;
            } else if (playPending) {
                boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
                    playTrackAt(0);
                }
                playPending = false;
            }
        }
    }
    /**
     * Shuffle and repeat modes live in this named file, apart from getPreferences(MODE_PRIVATE).
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dev.app.georg.alrassi.AudioActivity", MODE_PRIVATE);
    }
    

    
    /**
     * Builds the share text for a track, wrapped in the listening_to string. For example, title T
     * with album A and year Y gives "T (A, Y)", artist R alone gives "T (R)", and no extras gives
     * "T". A stream appends a space and its uri, and a missing title falls back to the uri alone.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Get extra track info
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // If there is no extra track info, just show the track's title; otherwise..
                if (hasAlbum || hasArtist || hasYear) {
                    // Show brackets
                    trackName = title + " (";
                    
                    // Album and artist and year
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) trackName += ", " + artist;
                        if (hasYear) trackName += ", " + year;
                    }
                    // Artist and year (but no album)
                    else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) trackName += ", " + year;
                    }
                    // Year (but no album or artist)
                    else if (hasYear) {
                        trackName += year;
                    }
                    
                    trackName += ")";
                } else {
                    trackName = title;
                }
                
                // If this is a stream, show the URI
                if (item.type.isLiveStream()) {
                    if (trackName.length() > 0) trackName += " ";
                    trackName += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }
    // Context menu events

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            // Get item
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                
                // Track info
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Sound as ringtone/notification/alarm
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            // Sharing
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            
            // Cache entries of a remote file, as its cache state allows: 11..19 in onContextItemSelected
            if (cacheService != null && item != null && item.isRemote() && !item.type.isLiveStream()) {
                // A downloaded file offers resume (group 14) when paused or play (group 15)
                // otherwise, plus pause, stop, rewind and delete. A queued or downloading file
                // offers only stop download. Anything else offers download-and-play and download.
                CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.downloaded) {
                    boolean paused = cacheItem.state == CacheItem.CacheState.PAUSED;
                    menu.add(paused ? 14 : 15, itemIndex, 0, paused ? R.string.Audio472672_cache_resume : R.string.Audio472672_cache_play);
                    menu.add(16, itemIndex, 0, R.string.Audio472672_cache_pause);
                    menu.add(17, itemIndex, 0, R.string.Audio472672_cache_stop);
                    menu.add(18, itemIndex, 0, R.string.Audio472672_cache_rewind);
                    menu.add(19, itemIndex, 0, R.string.Audio472672_cache_delete);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, itemIndex, 0, R.string.Audio472672_cache_stop_download);
                } else {
                    menu.add(11, itemIndex, 0, R.string.Audio472672_cache_download_and_play);
                    menu.add(12, itemIndex, 0, R.string.Audio472672_cache_download);
                }
            }
        }
    }
    
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items that did not come from the row menu carry the id -1 and go straight to the base
        // class.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) return super.onContextItemSelected(item);
        
        switch (item.getGroupId()) {
            case 1: //Ringtone
                if (ringtoneEnabled) {
                    // Setting a sound takes two grants in turn: first the system write-settings
                    // permission through the settings screen, then storage permission in
                    // applySoundWithPermission.
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_CODE_SET_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemIndex);
                    }
                    
                    return true;
                }
                
                break;

            case 2: //Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, itemIndex);
                    }
                    
                    return true;
                }
                
                break;

            case 3: //Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_CODE_SET_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, itemIndex);
                    }
                    
                    return true;
                }
                
                break;

            case 4: //Share
                if (shareEnabled) {
                    Intent intent = null;
                    
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String trackName = buildTrackLabel(audioItem);
                            // Falls back to the app name of the audio theme when the label is empty.
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppUtils.getAppName(this, audioThemeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null) {
                        startActivity(intent);
                    }
                    
                    return true;
                }
                
                break;

            // Only sets the item and shows the wait dialog; onPrepareDialog for that dialog starts
            // the actual lookup. The item counts as handled even when there is no playlist.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Show progress dialog
                        boolean isStream = audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_WAIT_FOR_INFO);
                    }
                }
                
                return true;
            
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                
                break;

            // A bound cache service downloads directly. Otherwise a DOWNLOAD intent with AUTOPLAY
            // false starts the cache service on its own.
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        } else {
                            // If we can't bind to service, start a download instead
                            Intent serviceIntent = new Intent(
                                "com.dev.app.georg.alrassi.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                
                break;

            // Downloads a remote track and has it played when done. A PendingIntent carries a PLAY
            // request to AudioService with the row index, player type 0, playlist id, manager
            // prefix, the title when present, and a nested PendingIntent that reloads the playlist
            // JSON.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(), so the two, and those from earlier taps, are not
                        // matched to one another.
                        int requestCode = NotificationIds.next();
                        
                        // Start audio service with download_and_play intent
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent(
                            "com.dev.app.georg.alrassi.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX", itemIndex);
                        serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYLIST_MANAGER_PREFIX", Audio472672_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.TITLE", title);
                        }
                        
                        // Playlist loading intent
                        Intent loadIntent = Audio472672_PlaylistManager.createLoadIntent(this, "Audio472672_playlist.json");
                        int loadRequestCode = NotificationIds.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        
                        // Create intent
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        
                        // A null PendingIntent is reported with a toast, and the item still counts
                        // as handled.
                        if (pendingIntent != null) {
                            // If cache manager is bound, instruct it to download and autoplay the track
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // If we can't bind to service, start a standalone download instead
                                Intent downloadIntent = new Intent(
                                    "com.dev.app.georg.alrassi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                
                break;

            // When the row is the service's current track on this playlist, the service also seeks
            // to 0. Otherwise only the cache's stored position is reset, and only if the cache
            // service is bound. The list is redrawn either way.
            case 18: // Reset playback position
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean playlistMatched = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex));
                    
                    if (playlistMatched) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(itemIndex), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(itemIndex), 0);
                        reset = true;
                    }
                    
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Stop and pause act only when the row is the service's current track on this
            // playlist; any other row falls through to the break.
            case 17: // Stop playback
                if (audioService != null && playlist != null) {
                    boolean playlistMatched = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex));
                    
                    if (playlistMatched) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        
                        // Set track to stopped
                        Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(serviceIntent);
                        
                        return true;
                    }
                }
                break;

            case 16: // Pause playback
                if (audioService != null && playlist != null) {
                    boolean playlistMatched = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex));
                    
                    if (playlistMatched) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        
                        // Set track to paused
                        Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(serviceIntent);
                        
                        return true;
                    }
                }
                break;

            // Play and resume take the same path: hand the playlist to the service and start the
            // row.
            case 15: // Play
            case 14: // Resume playback
                // Update the playlist the service will play and start playback
                playTrackAt(itemIndex);
                return true;

            // Deletes through the bound cache service, or through a DELETE intent that starts the
            // service when not bound.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            // If we can't bind to service, start a delete instead
                            Intent serviceIntent = new Intent(
                                "com.dev.app.georg.alrassi.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                
                break;

            default:
                return super.onContextItemSelected(item);
        }
        
        // Reached when a known group's condition failed; the item is still reported as handled.
        return true;
    }
    
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472672_activity_title);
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
    
    /**
     * Reachability of the parent screen is decided by the shared helper with the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    
    /**
     * Sets up the controls, list and saved state, then decides where the playlist comes from. If
     * the manager is busy, only the refresh state is set up and the playlist arrives later by
     * broadcast. If the tracks need expanding, a load is requested. Otherwise the playlist is
     * built from the arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Initialize action bar's title
        setToolbarTitle(R.string.Audio472672_activity_title);
        
        //Initialize player UI elements
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it, instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View viewStubView = viewStub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (viewStubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        //Configure our player view's listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        
        //Initialize media list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // The theme id is read once; later code uses it for the app name in share text.
        if (audioThemeId == -1) {
            audioThemeId = AppUtils.getAudioThemeId(this);
        }
        
        //Initialize some items using saved state
        boolean restoringTrackInfo = false;
        // The keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Set up track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was in flight at save time; below, this forces a
            // playlist reload with maximum age 0.
            if (pendingItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // Update player data
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // Refresh
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        //Initialize variables using intents
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read on a fresh start only, not again on recreation after rotation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        // A new activity never starts with a pending play from index 0.
        playPending = false;
        
        //If the library is busy doing something...
        if (Audio472672_PlaylistManager.isLoadingOrExpanding(this)) {
            //If this is a fresh activity, check whether the playlist can be expanded
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio472672_track_types, R.array.Audio472672_track_files);
                refreshNeeded = playlistExpandable;
            }
            
            // If expander is running, show refresh item
            if (Audio472672_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        //If the library is not busy doing something
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio472672_track_types, R.array.Audio472672_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                
                //Reload the library regardless of its age if track info is shown or pending
                long timeout = (showingTrackInfo || restoringTrackInfo ? 0 : 86400000L); //86400000=24 hours of 60 secs of 60 mins of 1000 millisecs
                loadPlaylistWithMaxAge(timeout);
            }
            //If the library does not have files to be expanded
            else {
                // Set up playlist and extract URIs
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.baseName = "Audio472672/playlist_902618_532887_472672";
                Playlist.PlaylistBuilder trackExpander = expander
                        .addTracks(
                                this,
                                R.array.Audio472672_track_files,
                                R.array.Audio472672_track_titles,
                                R.array.Audio472672_track_descriptions,
                                R.array.Audio472672_track_types
                        );
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.playlistMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.tag = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        }
        
        //Set up hardware volume buttons to control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Set up local ads
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adContainer);
        
        //Initialize display data
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        
        //Apply theme
        applyThemeColors(-1);
    }
    /**
     * Managed dialogs: each id is created once here and reused until removeDialog discards it, and
     * onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:

            // Create dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // OK and cancel both clear the flag, so later prepares and saved state see the dialog
            // as closed.
            builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return builder.create();
        case DIALOG_WAIT_FOR_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait dialog stops the running lookup and discards the dialog,
                    // so the next request builds a fresh one. With no task running, the dialog
                    // simply closes.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_WAIT_FOR_INFO);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }
    /**
     * For the info dialog, copies the saved fields into the views and shows a section only when
     * its value is non-empty. For the wait dialog, starts the lookup for pendingItem that matches
     * the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                
                // Shoutcast properties
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == DIALOG_WAIT_FOR_INFO) {
            // pendingItem was set by the context menu or restored from saved state.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams: read the stream's metadata
                if (item.type.isLiveStream()) {
                    // A stream not remembered as bad gets a network metadata lookup, guarded by
                    // the 20-second timeout.
                    if (isNotLastBadHtml(item.uri)) {
                        pendingItem = item;
                        // The activity's track listener receives the metadata; the anonymous
                        // wrapper also handles errors here.
                        final Audio472672TrackListener trackListener = new Audio472672TrackListener(this, item);
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(new StreamMetadataTask.TrackListener() {
                            
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                trackListener.onTrackInfo(info);
                            }

                            @Override
                            public void onTrackError(String uri, int errorCode) {
                                // The listener remembers a bad stream; the wait dialog gives way
                                // to the failure toast, unless the screen cancelled the fetch itself.
                                trackListener.onTrackError(uri, errorCode);
                                prepareTrackInfoDialog();
                                cancelInfoTimeout();
                                if (errorCode != StreamMetadataTask.ERROR_CANCELLED) {
                                    handler.post(new Audio472672ErrorToast(Audio472672.this));
                                }
                            }
                        });
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        startInfoTimeout();
                        return;
                    }
                    // A known bad stream is not asked again: title and description only.
                    handler.post(new Audio472672ShowInfoTask(this, item));
                    return;
                }
                
                // Files: read the track's tags
                pendingItem = item;
                LocalFileMetadataListener listener = new LocalFileMetadataListener() {
                    
                    @Override
                    public void onMetadataReady(LocalTrackMetadata tags) {
                        // A file whose tags could not be read shows the playlist's title alone.
                        if (tags == null) tags = new LocalTrackMetadata();
                        // The file's own title is preferred and the playlist title is the
                        // fallback; album, artist and year are shown only when the tags have them.
                        String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                        pendingTask = null;
                        pendingItem = null;
                        // The wait dialog goes first, because the info dialog replaces it.
                        removeDialog(DIALOG_WAIT_FOR_INFO);
                        cancelInfoTimeout();
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Assets are opened by path under the playlist folder; for example, folder "music"
                // and uri "a.mp3" give "music/a.mp3", while a null or empty folder gives "a.mp3".
                if (item.isAsset()) {
                    AssetFileMetadataTask assetTask = new AssetFileMetadataTask(listener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        startInfoTimeout();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Reached for every file that is not an asset; a remote file's tags come through
                // the info callback.
                LocalFileMetadataTask remoteTask = new LocalFileMetadataTask(item.isRemote() ? new Audio472672InfoCallback(this, item) : listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                startInfoTimeout();
                return;
            }
            
            // Nothing to look up; take the wait dialog down
            if (handler != null) {
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        removeDialog(DIALOG_WAIT_FOR_INFO);
                    }
                });
            }
        }
    }
    /**
     * Checks the radio items that match the stored modes; the repeat check falls back to off for
     * an unknown mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle mode radio button
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                boolean isNotShuffleOn = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL);
                MenuItem subItem = subMenu.findItem(
                        isNotShuffleOn ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        
        // Update repeat mode radio button
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                
                MenuItem repeatSubItem = repeatSubMenu.findItem(itemId);
                if (repeatSubItem != null) repeatSubItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    
    /**
     * State is saved on every pause, so refreshAdapter can restore the scroll position on return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        // Save scroll index, track index and play state
        savePlaybackState();
        
        retainingInstance = false;
    }
    
    
    /**
     * The metadata task is cancelled and references dropped, so no late result reaches the
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    
    /**
     * Stops background work, unbinds from the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blink timer doesn't run while the screen is stopped.
        blinkTimer.stop();
        
        // Saving happens only for expandable playlists and only when the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio472672_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Either flag triggers the unbind, which covers a bind whose connection never arrived.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        //Unregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Give our UI up so that it can be garbage-collected
        trackTitleView = null;
        seekBar = null;
        
        // Remove refresh item if needed
        hideRefreshItem();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The share item is shown as an action with its icon, or removed when sharing is hidden. The
     * refresh item is kept only when needed, and any deferred progress request is applied once the
     * item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // Keep the refresh item if needed and show its progress if pending
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) updateRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        //We load an ad here, if appropriate
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adContainer);
    }
    
    
    /**
     * Play hands the activity's playlist to the service and starts from its current index. Pause
     * and stop send the matching service actions. Previous and next go to the service when it is
     * on this playlist, and otherwise only move the local current track and redraw the list.
     * Shuffle toggles, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    
                    // Start play
                    String actionName = audioService.getPlayAction();
                    Intent serviceIntent = new Intent(
                            actionName,
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentTrackIndex();
                    } else {
                        trackIndex = 0;
                    }
                    serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
                    
                    //Start the service
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                //If we have a track playing
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                //If nothing is playing, just move the current track
                else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                //If we have a track playing
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                //If nothing is playing, just move the current track
                else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toast text states the new mode, for example audio_shuffle_is_on when
                // switching from SEQUENTIAL.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative positions from the adapter are ignored.
        if (itemIndex < 0) return;
        
        // Play the selected track
        playTrackAt(itemIndex);
    }
    
    
    /**
     * Repeat items act only with a playlist. Share builds its text from the service, or from the
     * playlist's current track when the service has nothing prepared. Go-to scrolls to the current
     * track, stop sends the stop action, and refresh saves state and re-expands.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_off:
                // Shuffle items leave handled false, so the base class also sees them.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            // Share currently playing track
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as empty.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    } else {
                        message = "";
                    }
                    
                    // If stream, add the URI
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.type.isLiveStream()) {
                        if (message.length() > 0) message += " ";
                        message += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentTrackIndex();
                    if (currentTrackIndex != -1) {
                        // Without a prepared service, the label comes from the playlist's current
                        // track and stays empty when there is none.
                        message = buildTrackLabel(playlist.getCurrentItem());
                    } else {
                        message = "";
                    }
                }
                
                // An empty message is replaced by the app name of the audio theme, so a share never
                // sends an empty body.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, audioThemeId));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                
                handled = true;
                
                break;
            }
            
            case R.id.goto_current_track: {
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentTrackIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentTrackIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                
                handled = true;
                
                break;
            }
            
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                
                handled = true;
                
                break;
            }
            
            case R.id.refresh: {
                // Remember track index and start/pause, then fire the expander intent
                savePlaybackState();
                expandPlaylist();
                
                handled = true;
                break;
            }
        }
        
        // The base class sees the item only when this switch did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    
    /**
     * When we reconnect to the activity, request the latest player state to update the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        //Set saved player type
        playerType = PodcastPreferences.getPlaybackType(this);
        
        //Bind to the service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.dev.app.georg.alrassi.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection has only a bound flag, so a start before the connection arrives
        // requests another bind.
        if (!cacheBound) {
            bindService(new Intent("com.dev.app.georg.alrassi.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receivers are registered with the LocalBroadcastManager, so they receive only broadcasts
        // sent through it inside this process.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.georg.alrassi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.georg.alrassi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.georg.alrassi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.georg.alrassi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.georg.alrassi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.georg.alrassi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.georg.alrassi.Audio472672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.georg.alrassi.Audio472672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.georg.alrassi.Audio472672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.georg.alrassi.Audio472672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.georg.alrassi.Audio472672.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        
        // Draws the controls from whatever service state is known now; onServiceConnected redraws
        // them again once bound.
        refreshPlaybackUi();
    }

    /**
     * The write-settings result is judged by asking canWriteSettings again, not by resultCode.
     * When permission is held and a request is pending, the storage permission stage follows.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // If we have permission, handle the pending action
                if (canWriteSettings()) {
                    // If pending data is not set, do not try to handle it
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        applySoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // If permission was denied, clear pending data
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Handles the result of a storage permission request.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // The request codes match those sent by applySoundWithPermission. An empty result array
        // counts as not granted. The pending data is cleared after every result, including unknown
        // codes.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Handle the pending action if we got permission
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Handle the pending action if we got permission
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Handle the pending action if we got permission
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        //Clear pending data
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    
    /**
     * On returning to an expandable playlist, the manager's status decides the next step: EXPANDED
     * triggers a fresh expansion, SAVED a load with a 24-hour maximum age, and any other status
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Load/expand the playlist if necessary
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Audio472672_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L); //86400000=24 hours of 60 secs of 60 mins of 1000 millisecs
            }
        }
    }
    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save pending data
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * A swatch colour of -1 means none was found, and the control bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Music controls background
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        
        //Apply theme
        applyThemeColors(textColor);
    }
    /**
     * With textColor -1, primary comes from the toolbar theme's active colour; otherwise textColor
     * is used directly. Secondary is the theme's inactive colour derived from primary, and it
     * equals primary when no toolbar theme resolves. Main controls take primary, while shuffle and
     * repeat take secondary until their icons are redrawn.
     */
    private void applyThemeColors(int textColor) {
        // Set primary color
        if (textColor == -1) {
            int rId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (rId != 0) {
                android.content.res.Resources.Theme toolbarTheme = ThemeUtils.resolveTheme(this, rId);
                primaryColor = ThemeUtils.getActiveColor(toolbarTheme);
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        // Get secondary color for the toolbar theme
        int rId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (rId != 0) {
            android.content.res.Resources.Theme toolbarTheme = ThemeUtils.resolveTheme(this, rId);
            secondaryColor = ThemeUtils.getInactiveColor(toolbarTheme, primaryColor);
        }
        // Play button color
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Status and time colors
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev !=null){
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null){
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null){
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null){
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }
    /**
     * Stores the pending action, then asks the user to allow system settings changes. OK opens the
     * settings screen for this package, and the result returns to onActivityResult under code 50.
     * Declining or dismissing clears the pending data.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // Store pending data
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        
        // Ask user to allow modifying system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // If the user accepts, obtain permission
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.georg.alrassi"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
            
        }, new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        
        });
    }

    /**
     * If we have a message, show it in a Toast message.
     * 
     * @param message
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reconciles the cache states of the playlist's items with the files on disk and with what the
     * service plays. It runs in the background and reads activity fields through its activity
     * reference, then redraws the list on the main thread if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as syncCache does.
         */
        Audio472672 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Brings the cache states of the playlist's items in line with the files on disk
         * and with what the service is playing.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            
            if (currentPlaylist != null && activity.cacheService != null) {
                // Keep cached files from the config
                boolean keepCachedFiles = CacheSettings.isStorageAvailable();
                // Should we automatically download queued files?
                boolean downloadMissingFiles = CacheSettings.isDownloadAllowed();
                
                if (activity.audioService != null) {
                    boolean playlistMatched = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in as the
                    // current item, so the comparison picks out no playlist item as current.
                    AudioItem currentItem = (playlistMatched ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded item keeps its flag only while cached files are
                                // kept and its file still exists; otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean keep = (keepCachedFiles && activity.localFileExists(cacheItem.fileName));
                                    if (!keep) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = (keepCachedFiles && activity.localFileExists(cacheItem.fileName));
                                    if (keep) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    
                                    updated = true;
                                }
                                
                                // Start queued downloads, or stop items that are not the current one
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote files, other than streams, are started when
                                // downloads are allowed.
                                if (downloadMissingFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                          cacheState == CacheItem.CacheState.STREAMING) &&
                                         (!playlistMatched || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            
                            // Look for the current playing track and set its state
                            if (playlistMatched && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                
                                activity.cacheService.setItemState(uri, newState);
                                updated = true;
                            }
                        }
                    }
                    
                } else {
                    // We don't have a service, so only check the files on disk
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean keep = (keepCachedFiles && activity.localFileExists(cacheItem.fileName));
                                    if (keep) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean keep = (keepCachedFiles && activity.localFileExists(cacheItem.fileName));
                                    if (keep) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                
                                updated = true;
                            }
                        }
                    }
                }
            }
            
            // The result is boxed as a Boolean, because the raw AsyncTask returns an Object;
            // onPostExecute casts it back.
            return new Boolean(updated);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled run never redraws, and an unchanged run skips the redraw.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                // Get adapter and notify we need to redraw it
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    
    /**
     * Sets the track title display.  The title can indicate both the name of the current track, or its status.
     * 
     * @param trackTitle
     *            Either the name of the current track, or its status.
     */
    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when no view is found, so it survives into the saved state.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
    
    
    /**
     * Checks that the cached file exists on disk.
     */
    private boolean localFileExists(String filename) {
        // False when the cache service is unbound or the name is null or empty; otherwise the
        // cache service resolves the name to a path that is checked on disk.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // Supplies audio_main as the layout for this activity.
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Used to update the UI as needed if we are resuming playback of an existing service
     */
    private void refreshPlaybackUi() {
        //Update UI as needed
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Are we playing?
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    //Configure the SeekBar's max length
                    seekBar.setMax(audioService.getDuration());

                    // We have a track; set names and update
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set position
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    //Set duration
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    
                    // Start playback progress update timer if we're playing
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updater, which keeps reposting itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    //We don't have a track, so reset the position
                    seekBar.setProgress(0);
                }
                
                //Attach seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek the service, and only when it plays this playlist;
                        // the time text follows the drag in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            
                            //Update time display
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Player controls are in limbo; disable or reset
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                
                //Start status indicator
                startBlinking();
                
                // Make sure all states are reset
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Starts the status text flasher
     */
    private void startBlinking() {
        // Blinking needs timeCurrentView, which setCurrentTimeText fills lazily; before that view
        // is found nothing blinks.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.georg.alrassi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Updates the controls from the playback service's broadcasts, and ignores all of them while
     * the service is not on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            //If the current service does not include this view's playlist, ignore event
            if (!isPlayingCurrentPlaylist()) return;
            
            if ("com.dev.app.georg.alrassi.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.dev.app.georg.alrassi.extra.STATE");
                int playerType = intent.getIntExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
                
                // The state arrives as an enum name and is parsed with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    case Stopped:
                        //Update UI as needed
                        resetProgress();
                        updatePlayPauseButtons(false);
                        
                        //Start status indicator
                        startBlinking();
                        
                        //Clear the status text unless it says "No track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        
                        break;
                    
                    case Preparing:
                        //Update track info if needed so that Now Playing info is valid
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        
                        //Update UI as needed
                        updatePlayPauseButtons(true);
                        
                        //Start status indicator
                        startBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        
                        break;
                    
                    case Playing:
                        // refreshPlaybackUi also starts the position updater when the service
                        // reports playing.
                        refreshPlaybackUi();
                        
                        //Update UI as needed
                        updatePlayPauseButtons(true);

                        //Start status indicator
                        startBlinking();

                        break;
                    
                    case Paused:
                        //Update UI as needed
                        updatePlayPauseButtons(false);

                        //Stop status flasher
                        if (blinkTimer != null) {
                            // Stopping the timer leaves the time view in whatever visibility it
                            // had at that moment.
                            blinkTimer.stop();
                        }

                        break;
                    
                    default:
                        break;
                }
                
                //Update service's status in adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.georg.alrassi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.georg.alrassi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.dev.app.georg.alrassi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.georg.alrassi.extra.NOW_PLAYING_TEXT");

                //If no track, we choose a metadata-less title
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    //If playback is already stopped, clear the status unless it says "No track"
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.dev.app.georg.alrassi.broadcast.TRACK_CHANGED".equals(action)) {
                // No useful actions here
            } else if ("com.dev.app.georg.alrassi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dev.app.georg.alrassi.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
        
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
