/*
 * Lists a playlist of tracks, plays them through a bound AudioService and follows their download
 * state through a bound AudioCacheService. onCreate either builds the playlist from resource
 * arrays or asks Audio472670_PlaylistManager to load or expand it. The manager's local broadcasts
 * hand the result to PlaylistManagerReceiver, which installs it and passes it to the service.
 * onStart binds both services and registers the receivers, and onStop undoes those steps.
 * AudioServiceReceiver keeps the seek bar, times, title and buttons current while the service
 * plays this playlist, and row menus add ringtones, sharing, cache actions and track info.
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
import android.content.res.AssetManager;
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
 * Activity for one playlist screen. It is also the click listener for the control buttons, and the
 * row click and context menu listener for PlaylistAdapter; updateList passes this instance to the
 * adapter in all three roles.
 */
public class Audio472670 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * One helper is shared by all instances. Its only use here is isParentReachable, which asks it
     * with the "material" key whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop. A start that follows a stop therefore registers it again
     * exactly once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receivers are registered with LocalBroadcastManager, so they only see broadcasts sent inside
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Swatch colour from onToolbarSwatchReady, painted behind the music controls bar.
     */
    private int toolbarColor;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onSaveInstanceState reads its scroll
     * view's offset while that dialog is showing.
     */
    private View trackInfoView;
    /**
     * Offset of the description scroll view in the info dialog. onSaveInstanceState saves it,
     * onCreate restores it, and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. They are saved in onSaveInstanceState and restored in
     * onCreate, so a recreated screen can show the same info again without fetching it.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching. It is set before showDialog(3) and cleared when the
     * fetch ends, fails or is cancelled; it is parcelled under "GettingTrackInfo" across
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch for the info dialog. It is cancelled by the progress dialog's cancel
     * listener and in onDestroy, and cleared when a result or error arrives.
     */
    HttpAsyncTask trackInfoTask;
    /**
     * A stream URI for which dialog 3 skips the metadata fetch and posts Audio472670ShowInfoTask
     * instead (see isNewHtml). The field is volatile, so a write made on another thread is visible
     * to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it. onSaveInstanceState uses
     * it to decide whether to capture the scroll offset, and onPrepareDialog only fills the dialog
     * while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It chooses manager
     * loading over the inline build in onCreate, and it gates the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set and no AutoPlayTrack is waiting, the first row plays once both the playlist and the
     * service are available. onServiceConnected and updateList both check it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, found in onCreateOptionsMenu. It is null until the menu exists, and stays
     * null when needRefreshAction removed the item.
     */
    private MenuItem refreshItem;
    /**
     * True when the spinner was requested before refreshItem existed; onCreateOptionsMenu then
     * starts it. It is saved under "StartProgressWhenActionReady" so a recreated screen resumes
     * the spinner.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item. It is set only for an expandable playlist,
     * since only that kind can be expanded again.
     */
    private boolean needRefreshAction;

    /**
     * The single cache reconciliation pass in flight. startCacheSync cancels any earlier pass
     * before starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Playlist shown in the list. onServiceConnected may adopt the very instance the service
     * holds, and in that case changes to its modes or current row also reach playback.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi audioCacheApi;
    /**
     * -1 means the theme id hasn't been looked up yet. onCreate fills it from AppUtils, and the
     * share fallbacks pass it to getAppName.
     */
    int audioThemeId = -1;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. Several checks
     * compare it with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * A ringtone request carried across the permission dialogs: code 1, 2 or 3 (ringtone,
     * notification, alarm) together with the row index. A value of -1 in both fields means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * View references found lazily with findViewById. onStop nulls seekBar and titleView, so the
     * next updateControls or setTrackTitle looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean cacheBound;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences in onStart. The service intents built in this class always send
     * player type 0.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    /**
     * Current phase of the elapsed-time blink. The blink runnable shows the view when this is true
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation read in onCreate; it stays -1 until then, or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launch extra "AutoPlayTrack", read only on a fresh start; -1 means none.
     * It is consumed once, by whichever of onServiceConnected or updateList first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the key "audio_event" by lowercasing the fixed word "Audio" and adding the suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text through the listening_to string. For example, title "Song", location
     * "Paris", no sponsor and album "Live" give "Song (Paris, Live)"; when hasSharableUri holds, a
     * space and the URI follow. Without a title the URI alone is used, and a null item gives an
     * empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if ((item != null) && item.title != null && item.title.length() > 0)
        {
            text = item.title;
            String location = item.location;
            String sponsor = item.sponsor;
            String album = item.album;
            boolean hasLocation = (location != null) && (location.length() > 0);
            boolean hasSponsor = (sponsor != null) && (sponsor.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            if (hasLocation || hasSponsor || hasAlbum)
            {
                // The bracket lists whichever of location, sponsor and album are non-empty, in
                // that order, separated by ", ". One present field gives, for example, " (Live)".
                String locationText = " (";
                if (hasLocation)
                {
                    locationText += location;
                    if (hasSponsor)
                        locationText += ", " + sponsor;
                    if (hasAlbum)
                        locationText += ", " + album;
                }
                else if (hasSponsor)
                {
                    locationText += sponsor;
                    if (hasAlbum)
                        locationText += ", " + album;
                }
                else if (hasAlbum)
                {
                    locationText += album;
                }
                locationText += ")";
                text += locationText;
            }
            // The URI is appended after the title and any bracket, separated by one space.
            if (item.hasSharableUri())
            {
                if (text.length() > 0) text += " ";
                text += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
        {
            text = item.uri;
        }
        // Wraps the collected text in the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Android calls this on the main thread when a bind from onStart or playTrack completes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service returns a ServiceBinder whose serviceRef yields the service object. The
            // result can be null, so every later use checks audioService.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar and title show whatever the service is
            // already doing.
            updateControls();
            // A paused track of this playlist starts blinking its elapsed time again; onStop had
            // stopped the blink.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // Playlist handoff. A service with no tracks takes this playlist. A service holding
            // the same playlist keeps it, and its instance is adopted here so the list shows its
            // current row and order. A service playing another playlist is left alone.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A launch extra takes priority over autoPlayPending. Both are cleared once used,
                // so a later reconnect doesn't start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache connection: names the cache files on the service, then starts a reconciliation pass
     * now that audioCacheService is set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio472670_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted to it run there. It
     * carries the info timeout and moves fetch results onto the UI.
     */
    private final Handler uiHandler = new Handler();
    /**
     * 20000 ms, that is 20 seconds, before an unanswered info fetch gives way to the failure
     * toast.
     */
    private static final long TRACK_INFO_TIMEOUT_MS = 20000;
    /**
     * The one pending timeout runnable, or null. startInfoTimeout replaces it and
     * cancelInfoTimeout removes it.
     */
    private Runnable infoTimeout;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts that arrive while no service is bound, or while the service plays another
            // playlist, are ignored so they can't change this screen's controls.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.dev.app.georg.alrassi.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dev.app.georg.alrassi.extra.STATE");
                intent.getIntExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
                // stateName must be one of the PlaybackState names. Enum.valueOf throws for a
                // missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A new track is starting: take its title, show pause, stop any blink and
                    // reset progress to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        break;
                    }
                    // Pausing keeps the elapsed time on screen but starts it blinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                    // Stopping resets progress and clears the title unless the no_track
                    // placeholder is showing. For example, a shown song title becomes blank, while
                    // the placeholder stays.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTrackBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn so the list can show the playing row's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dev.app.georg.alrassi.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same unit as the seek bar's maximum, which
                    // updateControls sets from getDuration.
                    int position = intent.getIntExtra("com.dev.app.georg.alrassi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.dev.app.georg.alrassi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows the placeholder. Any text that arrives while the service is
                // stopped and a real title is shown blanks the title instead.
                String title = intent.getStringExtra("com.dev.app.georg.alrassi.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if (!"com.dev.app.georg.alrassi.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.dev.app.georg.alrassi.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.dev.app.georg.alrassi.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dev.app.georg.alrassi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from Audio472670_PlaylistManager, which keeps the playlist it produced in a
     * static slot read through getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or holds the old one, so the service should follow the new one.
                boolean isCurrentPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored preference modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio472670_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // mergeServicePlaylist must run after the field is assigned, because it
                    // compares the service's playlist with this field.
                    mergeServicePlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    // A load is followed by a save through the manager, which writes the playlist
                    // with the modes set above.
                    savePlaylist();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    // If the reload leaves this playlist paused in the service, the elapsed time
                    // blinks again.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
                // Each action is handled on its own; returning keeps the later checks from
                // running.
                return;
            }

            if ("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist was found, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }

            // Same install as PLAYLIST_LOADED without a save, because the expand request already
            // asked the manager to save. The refresh spinner stops even when no playlist came
            // back.
            if ("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio472670_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if ("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status names a PlaylistStatus value. Only a failed expansion gets a visible
                // reaction here: the refresh spinner ends.
                String status = intent.getStringExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio472670_activity_title);

        // The controls come from a ViewStub. View.NO_ID lets the inflated root keep the id its own
        // layout gives it, and a failed inflation hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) musicControls.setVisibility(View.GONE);
        }

        // Buttons missing from the layout are skipped. Play and pause are kept in fields because
        // updatePlayPauseButtons toggles their visibility.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain R.id.recycler, because updateControls, playTrack and the
        // receivers call recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (audioThemeId == -1)
            audioThemeId = AppUtils.getAudioThemeId(this);

        boolean restoringTrackInfo = false;
        // Restores the fields written by onSaveInstanceState; the keys here must match the ones
        // used there.
        if (savedInstanceState != null)
        {
            // restoringTrackInfo is true when the info dialog was open or its fetch was running. It
            // only picks the maximum age passed to loadPlaylist below.
            showingTrackInfo = restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            if ((pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen doesn't read the launch extra again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is mid-expansion, its reply broadcast will deliver the playlist, so
        // nothing is loaded or built here.
        if (!Audio472670_PlaylistManager.isExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio472670_track_types,
                    R.array.Audio472670_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Normally the maximum age is 24*60*60*1000 = 86,400,000 ms, one day. 0 is passed
                // when the track info dialog was open or fetching.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // A fixed playlist is built at once from the four resource arrays with the stored
                // shuffle and repeat modes, then shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.baseName = "Audio472670/playlist_902618_532887_472670";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio472670_track_files,
                        R.array.Audio472670_track_titles,
                        R.array.Audio472670_track_descriptions,
                        R.array.Audio472670_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.playlistMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.tag = getClass().getName();
                playlist = tracksBuilder.build();
                updateList();
            }
        }
        else
        {
            // A fresh start computes the expansion flags here; a recreated screen keeps the values
            // restored above.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio472670_track_types,
                        R.array.Audio472670_track_files);
            }
            // The spinner is requested now. If the menu doesn't exist yet, startRefreshAnimation
            // leaves refreshAnimating set for onCreateOptionsMenu.
            if (Audio472670_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // On this screen the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 tells applyThemeColors to read the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. With lastBadHtml null, every non-null
     * URI counts as new; a null URI never does.
     */
    private boolean isNewHtml(String uri)
    {
        return ((uri != null) &&
                (!uri.equals(lastBadHtml)));
    }

    /**
     * Sets activeColor and inactiveColor, then tints the controls. An activeColor of -1 means read
     * it from the toolbar theme; without that theme attribute it keeps its current value.
     * inactiveColor starts equal to activeColor and is derived from the theme when one exists.
     * Playback buttons and time texts take the active colour, and the shuffle and repeat
     * indicators take the inactive one until their update methods tint them again.
     */
    private void applyThemeColors(int activeColor)
    {
        if (activeColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.activeColor = activeColor;
            }
        }
        else
        {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.activeColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        TextView visual = (TextView)findViewById(R.id.track_title);
        if (visual != null)
            visual.setTextColor(this.activeColor);
        visual = (TextView)findViewById(R.id.time_current);
        if (visual != null)
            visual.setTextColor(this.activeColor);
        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        visual = (TextView)findViewById(R.id.time_total);
        if (visual != null)
            visual.setTextColor(this.activeColor);
    }

    /**
     * Private preferences shared by the repeat and shuffle getters and setters.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.dev.app.georg.alrassi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. Enum.valueOf never returns null and throws for a name that
     * isn't a RepeatMode, so the fallbacks below apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * mode with a synchronous commit, and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * One Toast is reused for mode messages, so a new message replaces the text of the current
     * one.
     */
    private Toast toast = null;

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
            playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.playlistMode;
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Switching to shuffle reorders the local playlist first, then the service's.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toast)
    {
        if (playlist != null)
        {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // The service's playlist is reshuffled only when its track list differs from the local
        // one. When both are the single instance adopted in onServiceConnected, a second shuffle
        // would reorder it again.
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean refresh = true;
                if (playlist != null)
                    refresh = (!servicePlaylist.isSameTrackList(playlist));
                if (refresh)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * SHUFFLE keeps the current icon and tints it active. SEQUENTIAL and any other mode reset it
     * to the shuffle icon, tinted inactive.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the plain repeat icon in the
     * active colour, and OFF or any other mode shows it inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators follow the stored preference modes, not the playlist's fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One listener handles both buttons and receives the id of the button pressed. The cancel
     * listener covers the back key or a tap outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Stores the request. On OK it opens the system's write-settings screen for this package with
     * request code 50, which onActivityResult picks up; negative or cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.dev.app.georg.alrassi");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M), modifying system settings needs no grant from the user, so this returns
     * true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is available; otherwise any phone type other than
     * NONE counts.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
            hasTelephony = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Storage permission step. If it is already granted, the code maps to a sound type and the
     * work starts; for example, code 2 gives TYPE_NOTIFICATION. Otherwise the system request uses
     * the same code so onRequestPermissionsResult can finish the job, with an explanation dialog
     * first when the system suggests one.
     */
    private void applyRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // Temporarily store parms in case we get interrupted
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio472670.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Codes outside 1 to 3 start nothing. The pending request is cleared either way.
            int type = -1;
            switch (pendingRequestCode)
            {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    break;
            }
            if (type != -1)
                startSetRingtone(pendingTrackIndex, type);
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands the item to SetRingtoneService so it becomes the ringtone, notification or alarm sound.
     * @param type The type of ringtone to set. One of RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE,
     *             or RingtoneManager.TYPE_ALARM
     * @param itemIndex the index of the item in the playlist.
     */
    private void startSetRingtone(int itemIndex, int type)
    {
        // Needs mounted external storage; otherwise a toast names the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            // A missing playlist returns with a toast. An invalid index leaves item null and ends
            // in the could-not-get toast below.
            if (playlist != null)
            {
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null)
            {
                // A live stream can't become a sound, so it gets a toast instead.
                if (!item.type.isLiveStream())
                {
                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds are still set.
                    if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
                    {
                        // Pass the item to a service to do the work.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.georg.alrassi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dev.app.georg.alrassi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
     * type. The callers in this class pass only the three supported types.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Seek bar ticker started by updateControls. It reads the position, shows it (0:00 when it is
     * -1), and reposts itself after 1000 ms only while the service plays, so it stops after a
     * pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String timeAsText = TimeFormat.format(position);
                    setCurrentTime(timeAsText);
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressTicker, 1000);
            }
        }
    };

    /**
     * Toggles the elapsed time's visibility on each BlinkTimer tick. It is started when playback
     * pauses and stopped through stopTrackBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Rebuilds the whole control state from the service. The seek bar is looked up on every call
     * because onStop nulls it, and nothing happens when the layout has none.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // No service, or one playing another playlist: seeking is disabled, both times show 0:00,
        // the placeholder title appears and the rows are redrawn.
        if ((audioService == null) || (!isPlayingCurrentPlaylist()))
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTrackBlink();
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null)
                a.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        // Initialize the max and set the total time
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());

            // The service's title replaces the shown one only when there is no title view yet, no
            // text, or the placeholder. An error message set earlier therefore stays.
            if ((titleView == null) ||
                    (statusText == null) ||
                    (statusText.equals(getString(R.string.no_track))))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String currentTimeText = "0:00";
            if (position != -1)
            {
                seekBar.setProgress(position);
                currentTimeText = TimeFormat.format(position);
            }
            else
            {
                seekBar.setProgress(0);
            }
            setCurrentTime(currentTimeText);
            String totalTimeText = "0:00";
            int totalTime = audioService.getDuration();
            if (totalTime != -1)
            {
                totalTimeText = TimeFormat.format(totalTime);
            }
            setTotalTime(totalTimeText);
            // Starts the one-second ticker while the service plays.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressTicker, 1000);
        }
        else
        {
            seekBar.setProgress(0);
        }
        // Only changes made by the user seek, and only when this playlist is the service's;
        // otherwise just the time label follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null))
                {
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    String timeAsText = TimeFormat.format(progress);
                    setCurrentTime(timeAsText);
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
    }

    /**
     * Pause is shown only while playing and while the service's playlist is this one; exactly one
     * of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * statusText is set even when the view is missing, so the text is saved and can be restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Acts only once the time view is known. The view ends visible, so stopping mid-blink doesn't
     * leave it hidden.
     */
    private void stopTrackBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), the playlist's player state and its
     * current row in the activity's own preferences. updateList scrolls back to "listIndex".
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;

        settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    int trackIndex = playlist.getCurrentTrackIndex();
                    editor.putInt("currentTrack", trackIndex);
                }
                editor.commit();
            }
        }
    }

    /**
     * Initial tint, used until applyThemeColors assigns theme colours.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from connection until disconnection or onStop. serviceBinding marks a
     * bindService call already made, so onStart doesn't bind twice. onStop unbinds when either
     * flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist is the same
     * one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * A cached file counts when the cache service is bound, the name is non-empty, and a file
     * exists at the path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new one is simply handed over below.
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // Callers assign the playlist field to newPlaylist first, so this asks whether the
                // service already matches the new playlist. If it does, only the player state is
                // copied.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playing a different playlist keeps it, and nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Carries the current row. The service's index is kept while it still points
                    // at the service's current item; otherwise the item is looked up in the new
                    // playlist, first as an item and then by URI. For example, index 3 no longer
                    // holding the current item, which the new list has at row 5, gives 5.
                    int index = servicePlaylist.getCurrentTrackIndex();
                    if ((index == -1) || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index the new playlist can't hold is dropped, leaving its current row as
                    // it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentTrackIndex(index);
                }
                // The player state is copied so the rows show playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // The service takes the new playlist and its error count restarts at zero.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Builds the menu for row id. The group id selects the action and the item id carries the row
     * back to onContextItemSelected: group 6 is info, 1 to 3 are the sound types, 4 is share, and
     * 11 to 19 are cache actions.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist == null) return;
        // An invalid row index produces an empty menu.
        if (!playlist.isValidIndex(id)) return;
        AudioItem item = playlist.getItem(id);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, id, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on a device with telephony.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, id, 0, R.string.audio_context_menu_share);
        // A remote file gets the cache entries its cache state allows.
        if ((item == null) || (audioCacheService == null) || !item.isRemote() || item.type.isLiveStream())
            return;
        CacheItem cached = audioCacheService.getItem(item.uri);
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentTrack(id);
        // Downloaded file: the service's current row shows resume, stop, rewind and delete while
        // paused, and pause, stop, rewind and delete while playing. Any other row, or a stopped
        // current row, shows play, rewind and delete.
        if (cached.downloaded)
        {
            if (current && audioService.isPaused())
                menu.add(15, id, 0, R.string.Audio472670_cache_resume);
            else if (!current || !audioService.isPlaying())
                menu.add(14, id, 0, R.string.Audio472670_cache_play);
            if (current && audioService.isPlaying())
                menu.add(16, id, 0, R.string.Audio472670_cache_pause);
            if (current && !audioService.isStopped())
                menu.add(17, id, 0, R.string.Audio472670_cache_stop);
            menu.add(18, id, 0, R.string.Audio472670_cache_rewind);
            menu.add(19, id, 0, R.string.Audio472670_cache_delete);
        }
        else if ((cached.state == CacheItem.CacheState.QUEUED) || (cached.state == CacheItem.CacheState.DOWNLOADING))
        {
            menu.add(13, id, 0, R.string.Audio472670_cache_stop_download);
        }
        else
        {
            // A file that isn't cached yet offers downloading with or without playing afterwards.
            menu.add(11, id, 0, R.string.Audio472670_cache_download_and_play);
            menu.add(12, id, 0, R.string.Audio472670_cache_download);
        }
    }

    /**
     * All entries are on. Each menu entry and its selection case check the matching flag, and
     * shareActionEnabled controls the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Dispatches on the group id set in onCreateItemContextMenu. An item id of -1 and any unknown
     * group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1)
        {
            int groupId = item.getGroupId();
            switch(groupId)
            {
                // Info remembers the row and shows progress dialog 3; onPrepareDialog then starts
                // the fetch.
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // When system settings can be written, this goes straight to the storage
                // permission step. Otherwise it asks for write-settings access first, and
                // onActivityResult continues with the same code and row.
                case 1: // ringtone
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applyRingtoneWithPermission(1, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: // notification sound
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applyRingtoneWithPermission(2, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3: // alarm sound
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applyRingtoneWithPermission(3, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                // Share sends buildListeningText for the row, or the app name when that text is
                // empty. A missing playlist or item ends in a toast.
                case 4: // share
                {
                    if (!shareMenuEnabled)
                        break;
                    Intent intent = null;
                    int errorID = -1;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, audioThemeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            errorID = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorID = R.string.error_no_playlist;
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                    else if (errorID != -1)
                    {
                        Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Builds a PLAY intent for this row and playlist, wraps it in a PendingIntent and
                // hands it to the cache service to fire after the download. It also carries a
                // PendingIntent for the manager's load of Audio472670_playlist.json. Each
                // PendingIntent gets a fresh request code from NotificationIds.next(), so it isn't
                // merged with an earlier one that compares equal.
                case 11: // download, then play when done
                {
                    if ((this.playlist == null))
                        break;
                    AudioItem audioItem = this.playlist.getItem(id);
                    if ((audioItem == null) || (!audioItem.isRemote()) || (audioItem.type.isLiveStream()))
                        break;
                    int requestID = NotificationIds.next();
                    Playlist playlist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.dev.app.georg.alrassi.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        playIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio472670_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty()))
                        playIntent.putExtra("com.dev.app.georg.alrassi.extra.TITLE", title);
                    Intent playlistLoadIntent = Audio472670_PlaylistManager.createLoadIntent(this, "Audio472670_playlist.json");
                    playIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.next(), playlistLoadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestID, playIntent, 0);
                    // A null PendingIntent ends with a toast, and the selection still counts as
                    // handled.
                    if (pendingIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service takes the request directly. Otherwise the service is
                    // started with a DOWNLOAD intent that carries the autoplay flag and the play
                    // intent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                    }
                    else
                    {
                        // Cache it and play it once downloaded.
                        Intent cacheIntent = new Intent("com.dev.app.georg.alrassi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                    }
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Plain download, through the bound service or a started one, with autoplay off.
                case 12: // download
                {
                    if ((this.playlist == null))
                        break;
                    AudioItem audioItem = this.playlist.getItem(id);
                    if ((audioItem == null) || (!audioItem.isRemote()) || (audioItem.type.isLiveStream()))
                        break;
                    if ((audioCacheService != null))
                    {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.dev.app.georg.alrassi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: // stop download
                {
                    if ((this.playlist == null) || (audioCacheService == null))
                        break;
                    AudioItem audioItem = this.playlist.getItem(id);
                    if ((audioItem == null))
                        break;
                    audioCacheService.cancelDownload(audioItem.uri);
                    break;
                }
                // Play and resume both go through playTrack, which also binds the service if
                // needed.
                case 14:
                case 15: // play
                {
                    playTrack(id);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only on the service's current row of this playlist. They
                // reset the error count and autoplay, then send the action to the service.
                case 16: // pause
                {
                    if ((audioService == null) ||
                            (playlist == null) ||
                            (!playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            (!playlist.isCurrentTrack(id)))
                    {
                        break;
                    }
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    break;
                }
                case 17: // stop
                {
                    if ((audioService == null) ||
                            (playlist == null) ||
                            (!playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            (!playlist.isCurrentTrack(id)))
                    {
                        break;
                    }
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    break;
                }
                // Rewind on the playing row seeks to 0 and resets its saved cache position. Any
                // other row only has its saved position reset, which needs the cache service. Rows
                // are redrawn when anything changed.
                case 18: // replay from the start
                {
                    if ((audioService == null) || (playlist == null))
                        break;
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(id))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getItemUri(id), 0);
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getItemUri(id), 0);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                    break;
                }
                // Delete removes the cached file through the bound service, or by starting the
                // service with a DELETE intent.
                case 19: // delete
                {
                    if ((this.playlist == null))
                        break;
                    AudioItem audioItem = this.playlist.getItem(id);
                    if ((audioItem == null))
                        break;
                    if ((audioCacheService != null))
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.dev.app.georg.alrassi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is stored, it continues with the storage permission step; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 match those passed to requestPermissions. A first result of GRANTED starts the
     * sound for the stored row. The stored request is cleared afterwards in every case, including
     * a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Background pass that brings each track's cache entry in line with its file and, when a
     * player is bound, with playback. It returns true when anything changed, so onPostExecute can
     * redraw the rows. startCacheSync sets activity before execute, and the pass reads that
     * activity's fields from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio472670 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the current playlist, AudioItem.empty() is the item isSameAs
                    // compares against.
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every step, so cancel(true) from startCacheSync or
                    // onStop ends the pass early.
                    for (int index = 0; (index < count) && (!isCancelled()); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String key = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(key))
                            {
                                CacheItem item = activity.audioCacheService.getItem(key);
                                // A downloaded flag survives only when storage is available
                                // and the cached file exists. With storageAvailable off, every
                                // downloaded entry is cleared.
                                if (item.downloaded)
                                {
                                    if (!(storageAvailable && activity.isCachedFilePresent(item.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(item.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With downloadAllowed set, queued items that are remote and not
                                // live streams start downloading.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped player leaves the
                            // entry as it is.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String key = audioItem.uri;
                            if (activity.audioCacheService.isInCache(key))
                            {
                                CacheItem item = activity.audioCacheService.getItem(key);
                                if (item.downloaded)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(item.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(key, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFilePresent(item.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        /**
         * Runs on the main thread and redraws rows only when the pass wasn't cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && (activity.recyclerView != null))
            {
                RecyclerView.Adapter selectedAdapter = activity.recyclerView.getAdapter();
                if (selectedAdapter != null)
                    selectedAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) return;
        int id = v.getId();
        // Play first hands the service this playlist, then plays its current row (row 0 when there
        // is no playlist). It needs a bound service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentTrackIndex() : 0);
                intent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.movePrevious();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistMode playlistMode = getShuffleMode();
            if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onStart()
    {
        // Binds the services, registers the receivers, then refreshes the controls with whatever
        // is already available.
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        // Binds only when no bind is complete or already requested, so repeated starts don't stack
        // connections.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent playIntent = new Intent("com.dev.app.georg.alrassi.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the result of bindService, so a bind that fails is tried again on the
        // next start.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.dev.app.georg.alrassi.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Listens for the five service actions; AudioServiceReceiver decides what each one does.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.georg.alrassi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.georg.alrassi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.georg.alrassi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.georg.alrassi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.georg.alrassi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.georg.alrassi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        // Listens for every manager reply: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Applies only to an expandable playlist, and the manager's stored status decides.
        // EXPANDED expands again and returns, SAVED reloads with a one-day maximum age, and any
        // other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio472670_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000L);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row and player state are saved on every pause.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The info state is saved. The scroll offset is read from the open dialog only while it
        // shows; otherwise the last stored value is written.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        // Teardown runs in order: blink, playlist save, cache pass, service bindings, receivers,
        // then view references and the spinner.
        super.onStop();
        // The blink starts again when the service connects on the next start.
        blinkTimer.stop();
        // The expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Audio472670_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the bind hasn't connected yet, then clears both flags.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next updateControls and setTrackTitle look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled, and the service reference is dropped with the
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is placed again once the delayed ad load is ready.
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatchColor of -1 means there is no swatch. The text colour becomes the active colour;
        // a text colour of -1, the int value of opaque white, takes the theme lookup path in
        // applyThemeColors instead.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.goto_current_track:
            {
                // Scrolls to the current row, or shows a toast when there is no valid one.
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentTrackIndex()))
                    layoutManager.scrollToPosition(playlist.getCurrentTrackIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Refresh the list
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            {
                // Menu mode choices apply without a toast.
                if (id == R.id.shuffle_mode_on)
                {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            {
                // Repeat choices need a loaded playlist; without one the item stays unhandled and
                // goes to the superclass.
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch (id)
                    {
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share:
            {
                String text = "";
                // The service's text comes first. For example, "Song" with a sharable URI gives
                // listening_to("Song") followed by a space and the URI. A placeholder title is
                // skipped, so only the URI remains.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasSharableUri()))
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // Without a prepared player, the playlist's current row supplies the text, and
                    // the app name is the last fallback.
                    if (playlist.getCurrentTrackIndex() != -1)
                    {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, audioThemeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is sent straight to the service; with no service the item still counts as
            // handled.
            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }
        }
        // Unhandled items go to the superclass.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio472670_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the track info and dialog 3 the fetch progress. removeDialog(3) dismisses
        // and discards dialog 3, so the next showDialog(3) creates it again.
        switch (id)
        {
            case 2: // track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case 3: // progress while track info is fetched
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch only when one is running, and
                // also forgets the track.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. Dialog 2 is filled from the trackInfo fields, and dialog 3
        // starts the fetch for pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Filled only while showingTrackInfo is set. Artist, album, year, stream status
                // and description each show heading, divider and text together when non-empty, and
                // hide all three otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView;
                    View heading, view;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    view = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    view = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    view = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    view = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
            {
                if (pendingTrackItem != null)
                {
                    // Streams get server metadata; other items get their file tags.
                    boolean isStream = pendingTrackItem.type.isLiveStream();
                    if (isStream)
                    {
                        // Fetch stream metadata unless this URL was last seen as bad
                        if (isNewHtml(pendingTrackItem.uri))
                        {
                            // The task calls back when it's done, so we need to "final" a few locals.
                            final AudioItem track = pendingTrackItem;
                            pendingTrackItem = track;
                            final Audio472670TrackListener trackListener = new Audio472670TrackListener(this, track);
                            StreamMetadataTask.TrackListener callback = new StreamMetadataTask.TrackListener()
                            {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata)
                                {
                                    // Metadata is handed to the listener, which fills and shows
                                    // the dialog.
                                    trackListener.onTrackInfo(metadata);
                                }

                                @Override
                                public void onTrackError(String uri, int errorCode)
                                {
                                    // The listener remembers a bad stream; the progress dialog
                                    // gives way to the failure toast, unless the screen cancelled
                                    // the fetch itself.
                                    trackListener.onTrackError(uri, errorCode);
                                    prepareTrackInfoDialog();
                                    cancelInfoTimeout();
                                    if (errorCode != StreamMetadataTask.ERROR_CANCELLED)
                                        uiHandler.post(new Audio472670ErrorToast(Audio472670.this));
                                }
                            };
                            // The task is remembered so it can be cancelled, and the 20-second
                            // timeout starts with it.
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {track.uri});
                            startInfoTimeout();
                        }
                        else
                        {
                            // For a URI matching lastBadHtml, the info is shown without a fetch.
                            uiHandler.post(new Audio472670ShowInfoTask(this, pendingTrackItem));
                        }
                    }
                    else
                    {
                        final AudioItem track = pendingTrackItem;
                        pendingTrackItem = track;
                        // The file's tags fill artist, album and year.
                        LocalFileMetadataListener callback = new Audio472670InfoCallback(this, track);

                        // Assets are read through a descriptor that AssetManager opens.
                        if (track.isAsset())
                        {
                            AssetFileMetadataTask task = new AssetFileMetadataTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String url = track.uri;
                                String playlistFolder = (this.playlist != null) ? this.playlist.folder : null;
                                // For example, folder "music" and URI "a.mp3" give "music/a.mp3";
                                // a null or empty folder uses the URI alone.
                                String assetPath = ((playlistFolder != null) && (!"".equals(playlistFolder))) ?
                                        playlistFolder + "/" + url : url;
                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor afd = assetManager.openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] {afd});
                                startInfoTimeout();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            setTrackInfo(track, TrackMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other local files are read by their URI.
                            LocalFileMetadataTask task = new LocalFileMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {track.uri});
                            startInfoTimeout();
                        }
                    }
                }
                else
                {
                    // With nothing to fetch, for example after a restore without a track, the
                    // progress dialog is removed on the next pass of the main loop.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Success path for the helper classes. It clears the fetch state at once; then, on the main
     * thread, it removes the progress dialog, cancels the timeout, fills the fields, resets the
     * scroll to the top and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    cancelInfoTimeout();
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Closes the progress dialog with the failure toast if no track info came in time. */
    private void startInfoTimeout()
    {
        // Cancelling first keeps at most one timeout pending.
        cancelInfoTimeout();
        infoTimeout = new Audio472670ErrorToast(this);
        uiHandler.postDelayed(infoTimeout, TRACK_INFO_TIMEOUT_MS);
    }

    /**
     * Called on success and on stream errors, so the timeout toast doesn't follow a finished
     * fetch.
     */
    void cancelInfoTimeout()
    {
        if (infoTimeout != null)
        {
            uiHandler.removeCallbacks(infoTimeout);
            infoTimeout = null;
        }
    }

    /** Clears the fetch that is ending, so dialog 2 shows fresh info from its top. */
    void prepareTrackInfoDialog()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Lets helper classes in this package refresh the controls.
     */
    void updateUi()
    {
        updateControls();
    }

    /**
     * Fills the info fields from an item and optional stream metadata. Artist, album and year are
     * always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata)
    {
        String status;
        // TrackMetadata.empty() is compared by reference, so the empty instance counts as no
        // metadata.
        if ((metadata != null) && (metadata != TrackMetadata.empty()))
        {
            String newline = System.getProperty("line.separator");
            // For example, item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
            // An empty song title leaves just "Radio".
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                    (audioItem.title + newline + newline + metadata.getSongTitle()) : audioItem.title;
            // Status lines: online when streamStatus is non-zero and offline otherwise, then
            // current listeners out of the limit, the peak, the maximum and the bitrate, one per
            // line.
            status = getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed when sharing is off.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a spinner requested earlier starts now
        // that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request in refreshAnimating so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation()
    {
        boolean pending = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }

        refreshAnimating = pending;
    }

    /**
     * Collapses the spinner if the item exists, and always clears the pending request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshAnimating = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem menuHeader = menu.findItem(R.id.shuffle_mode);
        if (menuHeader != null)
        {
            SubMenu subMenu = menuHeader.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkMe = null;
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    checkMe = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    checkMe = subMenu.findItem(R.id.shuffle_mode_on);
                if (checkMe != null)
                    checkMe.setChecked(true);
            }
        }
        menuHeader = menu.findItem(R.id.repeat_mode);
        if (menuHeader != null)
        {
            SubMenu subMenu = menuHeader.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkMe = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                checkMe = subMenu.findItem(id);
                if (checkMe != null)
                    checkMe.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void playTrack(int trackIndex)
    {
        // The playlist's current row moves even when nothing can play.
        if (playlist != null)
            playlist.setCurrentTrackIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, and the method does nothing without an item or a
        // service.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // The title view is dropped so setTrackTitle looks it up again.
                titleView = null;
                // When not bound, the play intent is also used to bind; otherwise the controls
                // refresh at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    private void expandPlaylist()
    {
        // Seeds the manager with a playlist built from this screen's base name and stored modes,
        // sends the four resource array ids, and asks it to save after expanding. The reply is
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio472670_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.baseName = "Audio472670/playlist_902618_532887_472670";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.tag = getClass().getName();
        Audio472670_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472670_track_files);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472670_track_titles);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472670_track_descriptions);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472670_track_types);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME", "Audio472670_playlist.json");
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and how it uses the
        // maximum age is up to the manager.
        Intent intent = new Intent("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.action.LOAD", null, this, Audio472670_PlaylistManager.class);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME", "Audio472670_playlist.json");
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void updateList()
    {
        // The adapter is created once and afterwards only receives the new playlist. The list then
        // scrolls back to the saved row and a cache pass starts.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472670));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences settings;
        settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        startCacheSync();

        if ((playlist != null) && (audioService != null))
        {
            // Autoplay runs only when the service is stopped, or paused on another playlist, so a
            // track of this playlist that is paused isn't restarted. The request is cleared either
            // way.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Brings the cache entries of this playlist's tracks in line with their files and the player.
     */
    private void startCacheSync()
    {
        // Needs both the cache service and a playlist, and cancels any older pass first.
        if ((audioCacheService == null) || (playlist == null))
            return;
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.dev.app.georg.alrassi.Audio472670.PlaylistManager.action.SAVE", null, this, Audio472670_PlaylistManager.class);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME", "Audio472670_playlist.json");
        // The manager reads the static current playlist, so it is set before the service starts.
        Audio472670_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int itemIndex)
    {
        // Negative row indexes are ignored.
        if (itemIndex < 0) return;
        playTrack(itemIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }
}
