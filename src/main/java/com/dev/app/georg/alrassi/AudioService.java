/*
 * Plays the tracks of one playlist on the main thread through a single MediaPlayer, which is
 * rebuilt for every track. Screens send actions to onStartCommand. A PLAY that names another
 * playlist id fires the load intent it carries and waits; the playlist managers later pass the
 * loaded playlist to the static onPlaylistLoaded, which hands it to the running instance. play()
 * chooses an asset, a downloaded cache copy or the remote uri as the source and prepares it
 * asynchronously; onPrepared seeks and starts, and onCompletion advances to the next track. Every
 * state change goes through setState, which mirrors it into the playlist, moves the service into
 * or out of the foreground and broadcasts it locally.
 */
package com.dev.app.georg.alrassi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it, start it with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions and follow its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; while in it, setState leaves the
     * foreground notification unchanged.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Actions, extras and broadcasts are these prefixes plus a fixed name, for example
     * ACTION_PREFIX + "PLAY" from getPlayAction().
     */
    static final String ACTION_PREFIX = "com.dev.app.georg.alrassi.audio.action.";
    static final String EXTRA_PREFIX = "com.dev.app.georg.alrassi.extra.";
    static final String BROADCAST_PREFIX = "com.dev.app.georg.alrassi.broadcast.";
    /**
     * Created in onCreate on Android O and later, and used by buildNotification.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, which the playlist managers hand a loaded or expanded playlist to. */
    private static AudioService instance;

    /** Where the next track started by a play begins, in milliseconds. */
    public int startPosition;
    /** The playback errors since a screen last reset it. */
    public int errorCount;
    /** Plays the pending track as soon as its playlist has been loaded or expanded. */
    private boolean autoPlay;
    /**
     * The playlist id a PLAY for another playlist asked for; takePlaylist compares each delivered
     * playlist's id with it.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the PLAY named no track, so takePlaylist plays the loaded playlist's current index.
     */
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; getPosition, getDuration and seekTo
     * touch the player only while it is set.
     */
    private boolean prepared;
    /**
     * setState also mirrors this into playlist.playerState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The title of the track play() last set up, or its uri when the title is null; this is the
     * notification's text.
     */
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    /** The managers call this on their worker thread: the service takes the playlist on the main thread, where its player lives. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posting moves the hand-over to the main thread. instance is read when the post runs, so
        // a playlist that arrives after onDestroy is dropped.
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            if (service != null) {
                service.takePlaylist(playlist);
            }
        });
    }

    /** The managers call this with the expanded playlist: a pending play waits for its new tracks. */
    public static void onPlaylistExpanded(Playlist playlist) {
        // Takes the same path as a load: takePlaylist plays only if a play is pending for this
        // playlist's id.
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points at this object.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O on, and the channel has to exist before
        // startForeground posts the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player so that it does not outlive the service.
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, and a null action matches none of the actions below.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // The previous track plays from position 0 only when movePrevious reports a move;
            // otherwise nothing changes.
            if (playlist != null && playlist.movePrevious()) {
                startPosition = 0;
                play(playlist.getCurrentTrackIndex());
            }
        } else if (getNextAction().equals(action)) {
            // NEXT is a MANUAL advance; when moveNext reports no move, playback is left as it is.
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                startPosition = 0;
                play(playlist.getCurrentTrackIndex());
            }
        }
        // Not sticky: after the system kills the service, it is not restarted to redeliver these
        // commands.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        // -1 when the intent names no track.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A null id, or the id of the playlist already held, plays from the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another playlist: have it loaded, and play the track once it arrives.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;
            // Without a load intent, the play stays pending until a manager delivers that
            // playlist.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    // A canceled intent is only logged; autoPlay stays set for that id.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // No track given: the current one, or the first in play order.
            if (!playlist.isValidIndex(playlist.getCurrentTrackIndex())) {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentTrackIndex();
        }
        // A paused player on the same track resumes where it stopped; any other index or state
        // builds a new player.
        if (state == PlaybackState.Paused && index == playlist.getCurrentTrackIndex()) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    private void takePlaylist(Playlist loaded) {
        // Only a non-empty playlist whose id equals the pending one is taken, and only while
        // autoPlay is set; any other delivery is ignored.
        if (autoPlay && loaded != null && loaded.size() > 0 && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            // A pending index of -1 falls back to the loaded playlist's current index.
            play(pendingTrackIndex >= 0 ? pendingTrackIndex : loaded.getCurrentTrackIndex());
        }
    }

    private void play(int index) {
        // An invalid index leaves the player and the state untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index is made current before the source is set, so getCurrentItem names this track
        // even if setup fails below.
        playlist.setCurrentTrackIndex(index);
        AudioItem item = playlist.getItem(index);
        // The old player is released before a new one is made, so only one player exists at a
        // time.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A downloaded copy plays in place of the remote file, from the position the cache keeps.
        AudioCacheMap cache = AudioCacheService.getDownloadedCache(item.uri);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // An asset is opened under the playlist's folder when it has one: folder "a" and
                // uri "b.mp3" give "a/b.mp3". The descriptor is closed right after setDataSource
                // has taken its offset and length.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cache != null) {
                player.setDataSource(cache.getLocalPath(item.uri));
                // For a cached copy, the cached position replaces any startPosition a screen set.
                startPosition = cache.getItem(item.uri).position;
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // errorCount counts only onError calls, not setup failures like these.
            broadcastError(getString(R.string.unable_to_play_track, item.title));
            releasePlayer();
            setState(PlaybackState.Stopped);
            return;
        }
        nowPlayingText = item.title != null ? item.title : item.uri;
        setState(PlaybackState.Preparing);
        // TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED go out before preparation starts, so screens
        // update while the state is Preparing.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        // Preparation is asynchronous, so a remote source does not block; onPrepared or onError
        // follows later.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only PREVIOUS, NEXT and completion reset startPosition to 0; a PLAY keeps whatever a
        // screen or the cache last put there.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion is a TRACK_COMPLETED advance, so Playlist decides whether another track
        // plays; otherwise the service stops.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startPosition = 0;
            play(playlist.getCurrentTrackIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        // Screens read this count and reset it themselves.
        errorCount++;
        broadcastError(getString(R.string.unable_to_play_track, item != null ? item.title : ""));
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; in Preparing or Stopped the call is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // prepared is cleared first, so position and duration read -1 from here on.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the state too, so anyone holding the playlist can see it.
            playlist.playerState = newState;
        }
        // Playing puts the service in the foreground with the notification. Paused leaves the
        // foreground but keeps the notification, and Stopped also removes it.
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(newState == PlaybackState.Stopped);
        }
        // PLAYER_TYPE is always 0 in this service.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private Notification buildNotification() {
        // The notification is ongoing and has no timestamp; its text is nowPlayingText from the
        // last play().
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.now_playing))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter has to list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * onStartCommand compares incoming actions with these names.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Without a playlist, the mode defaults to SEQUENTIAL and the repeat mode to OFF.
     */
    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Ignored when there is no playlist.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Only a live stream in the Playing state counts; a paused or preparing stream gives false.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPlaying() && item != null && item.type.isLiveStream();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        // null when there is no playlist or its current index is not valid.
        return playlist != null && playlist.isValidIndex(playlist.getCurrentTrackIndex())
                ? playlist.getItem(playlist.getCurrentTrackIndex()) : null;
    }

    /** The position in milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 when it is unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored until the track is prepared; POSITION_CHANGED is broadcast only for a seek that
        // reached the player.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }
}
