/*
 * Shows one playlist of audio tracks in a RecyclerView above a bar of music controls, and drives
 * playback through a bound AudioService while an AudioCacheService keeps track of downloaded
 * copies. The playlist is either built at once from four resource arrays or, when those need
 * expanding, obtained from the Audio472675_PlaylistManager service. That service answers with
 * local broadcasts to PlaylistManagerReceiver, which installs the playlist, aligns the player
 * service with it and starts a CacheSyncTask. onStart binds both services and registers three
 * local receivers, and onStop releases them in turn. Player broadcasts and a one-second progress
 * runnable keep the seek bar, times, status text and play/pause buttons current, but only while
 * the service holds this screen's playlist; shuffle and repeat modes are stored in preferences and
 * mirrored onto both playlists and the indicator buttons.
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
 * Lists the tracks of a playlist and controls their playback.
 */
public class Audio472675 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener


{
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable passes it this screen and the
     * string "material" to decide whether the parent screen can be reached.
     */
    private static ActivityHelper helper = new ActivityHelper();
    /**
     * Texts shown in the track info dialog (id 2). setTrackInfo or the local metadata listener
     * fills them, and onPrepareDialog copies them into the dialog's views, hiding each section
     * whose text is null or empty. onSaveInstanceState keeps them, so a recreated screen shows the
     * same dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 until onCreate reads it from AppUtils; the id picks the app name used as the fallback
     * share text.
     */
    int audioThemeId = -1;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog reads it to start the fetch, and every outcome clears it. It is saved with
     * the instance state, and a restored value makes onCreate load the playlist with a zero age
     * limit.
     */
    AudioItem pendingTrackItem;
    /**
     * The metadata task now running, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it; null when no fetch runs.
     */
    HttpAsyncTask pendingTask;
    /**
     * URI of a stream whose info fetch failed; isNotLastBadHtml compares against it so that stream
     * is not asked again. volatile makes a write on one thread visible to reads on others, and the
     * value survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * A tone request waiting on a permission: the request code (1 ringtone, 2 notification, 3
     * alarm) and the track index, both -1 when none waits. They are set before any dialog is shown
     * and reset after each grant, denial or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean retainingInstance;
    /**
     * Looked up again by updateSeekBar and set to null in onStop, which makes progressRunnable
     * stop re-posting itself.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private int lastRotation = -1;
    /**
     * Track index from the launch extra "AutoPlayTrack", -1 when absent. It is consumed once, by
     * whichever of setupPlaylistAdapter and the player connection first has both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description, read from the view in onSaveInstanceState and
     * applied after layout in onPrepareDialog; each new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The screen's playlist. When the service already holds the same playlist, onServiceConnected
     * replaces this with the service's instance, so index and mode changes made here reach the
     * player directly.
     */
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays must be expanded by the playlist manager service. It
     * chooses between loading and direct building in onCreate, and decides whether onRestart
     * reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; set when the playlist is expandable and
     * kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null when the menu has not been created or has no refresh entry, in which case start and
     * stop only change startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Returns "audio_event": the activity type lowercased plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists
     * the flag is set instead, and onCreateOptionsMenu expands the item later.
     */
    private void startRefreshProgress() {
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the flag, so a start that was
     * still waiting for the menu is dropped too.
     */
    private void stopRefreshProgress() {
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }

        startProgressWhenReady = false;
    }

    /**
     * Attaches the playlist to the list and runs the one-shot auto-play. The first call creates
     * the adapter with this screen as click and context-menu listener; later calls only swap the
     * playlist in. The list scroll position saved by saveListState is restored each time.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472675));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is the activity's own file, separate from getAudioPreferences;
            // saveListState writes "listIndex" there.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play needs both the playlist and the bound service; if either is missing, the
            // request stays pending for whichever of this method and onServiceConnected next has
            // both.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    // auto-play a track on startup
                    final boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Playback starts only when the service is stopped, or paused on another
                    // playlist. For example, if the service is paused on this same playlist
                    // nothing is played and the paused track is kept; the request is still cleared
                    // below, so it never fires later.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                        playTrack(autoPlayTrack);
                    }

                    // Both flags are cleared whether or not a track started, so auto-play is tried
                    // only once.
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    final boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                        playTrack(0);
                    }

                    autoPlay = false;
                }
            }
        }
    }

    /**
     * Asks the manager service to write the playlist to "Audio472675_playlist.json". The intent
     * carries only the file name; the playlist object goes through the manager's static
     * setCurrentPlaylist, which is set before startService is called. A PLAYLIST_SAVED or ERROR
     * broadcast reports the result.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.action.SAVE", null, this, Audio472675_PlaylistManager.class);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME", "Audio472675_playlist.json");
        Audio472675_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays. An empty
     * playlist carrying the base name, the stored modes and this class's name as tag is placed in
     * the static slot first, and SAVE_AFTER_EXPANDING asks the manager to write the file as well.
     * PLAYLIST_EXPANDED, or an ERROR whose status is ERROR_EXPANDING, stops the progress started
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio472675_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.baseName = "Audio472675/playlist_902618_532887_472675";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.tag = getClass().getName();
        Audio472675_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472675_track_files);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472675_track_titles);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472675_track_descriptions);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472675_track_types);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME", "Audio472675_playlist.json");
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * A named preferences file, separate from the activity's own getPreferences; it holds
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dev.app.georg.alrassi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist and the
     * indicator, then stores its name so getRepeatMode returns it on later starts. commit writes
     * synchronously. Menu choices pass null and show no toast; the indicator button passes a
     * message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a playlist mode to the local playlist and to the service's playlist, then to the
     * indicator and preferences. Choosing SHUFFLE shuffles the local playlist at once.
     */
    private void setPlaylistMode(final Playlist.PlaylistMode mode, final String toastText) {
        if (playlist != null) {
            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistToUpdate = null;

        if (audioService != null) {
            playlistToUpdate = audioService.getPlaylist();
        }

        if (playlistToUpdate != null) {
            playlistToUpdate.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or
                // isSameTrackList says it differs from the local one; when it matches, only the
                // local shuffle above runs.
                boolean isNewPlaylist = playlist != null ? !playlistToUpdate.isSameTrackList(playlist) : true;

                if (isNewPlaylist) {
                    playlistToUpdate.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and tint it with inactiveColor; SHUFFLE keeps
     * the current icon and tints it with activeColor.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode mode) {
        final ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in inactiveColor; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the plain icon, both ending tinted with activeColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads the stored mode with SEQUENTIAL as default; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException. Only when no preferences object comes back
     * does it fall back to the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode m = null;
        final SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            m = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (m == null) {
            if (playlist != null) {
                m = playlist.playlistMode;
            } else if (audioService != null) {
                m = audioService.getPlaylistMode();
            } else {
                m = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return m;
    }

    /**
     * Same pattern as getPlaylistMode for the repeat mode, with OFF as both the default and the
     * final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode r = null;
        final SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            r = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (r == null) {
            if (playlist != null) {
                r = playlist.repeatMode;
            } else if (audioService != null) {
                r = audioService.getRepeatMode();
            } else {
                r = Playlist.RepeatMode.OFF;
            }
        }

        return r;
    }

    /**
     * Moves the playlist to trackNumber and hands it to the service, with startPosition reset and
     * resume turned off. It then starts the play action for that index. recyclerView must already
     * exist. When the adapter returns no item for the index, nothing is sent to the service.
     */
    private void playTrack(final int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentTrackIndex(trackNumber);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX", trackNumber);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar replace the status text with the
            // service's now-playing text on its next run.
            titleView = null;

            // When the service isn't bound yet, the same intent is used to bind and
            // onServiceConnected refreshes the seek bar; otherwise it is refreshed here.
            if (!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Syncs the seek bar and time labels with the service. When the service holds this playlist,
     * the bar is enabled and, once the player is prepared, shows the duration as maximum and the
     * position as progress, with progressRunnable scheduled one second later while playing.
     * Otherwise everything resets to 0:00 and the no-track text, and blinking stops.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The status text is replaced only when the title view was reset, no text is
                    // recorded, or the no-track placeholder is showing; an error or other text set
                    // in the meantime stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    final int timeMillisecs = audioService.getPosition();

                    // -1 from getPosition means no position is known, shown as progress 0 and
                    // 0:00.
                    if (timeMillisecs != -1) {
                        seekBar.setProgress(timeMillisecs);
                        setCurrentTime(TimeFormat.format(timeMillisecs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int totalMillisecs = audioService.getDuration();
                    setTotalTime(totalMillisecs != -1 ? TimeFormat.format(totalMillisecs) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only drags by the user seek, and only
                // while the service plays this playlist, but the current-time label follows the
                // drag either way.
                final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));

                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager service to read "Audio472675_playlist.json", passing an age limit in
     * milliseconds. onCreate passes 86,400,000 (24 hours), or 0 while track info is involved, and
     * onRestart passes 86,400,000. The reply arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
     * which triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxCacheAgeMillisecs) {
        final Intent intent = new Intent("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.action.LOAD", null, this, Audio472675_PlaylistManager.class);
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME", "Audio472675_playlist.json");
        intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds the share sentence for one item. With a title, any of album, artist and year are
     * added in that order inside parentheses, then a sharable URI after a space. For example title
     * "Song", album "Live", year "1999" and no artist give "Song (Live, 1999)". Without a title
     * only the URI is used, and with neither the sentence wraps an empty string.
     */
    private String getListeningToText(final AudioItem audioItem) {
        String text = "";

        if (audioItem != null &&
                audioItem.title != null && audioItem.title.length() > 0) {
            text = audioItem.title;
            final String album = audioItem.album;
            final String artist = audioItem.artist;
            final String year = audioItem.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
                text = text + " (";

                if (hasAlbum) {
                    text = text + album;

                    if (hasArtist) {
                        text = text + ", " + artist;
                    }

                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasArtist) {
                    text = text + artist;

                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }

                text = text + ")";
            }

            if (audioItem.hasSharableUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }

                text = text + String.format("%s", audioItem.uri);
            }
        } else if (audioItem != null &&
                audioItem.uri != null && audioItem.uri.length() > 0) {
            text = String.format("%s", audioItem.uri);
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches them; the
     * seek bar, the buttons and the audio receiver check this before acting.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentAudioPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingCurrentAudioPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }

        return playingCurrentAudioPlaylist;
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the track index, which onContextItemSelected reads back: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share, 11 download and play, 12 download, 13 stop download,
     * 14 play, 15 resume, 16 pause, 17 stop, 18 rewind, 19 delete. Nothing is added for an index
     * the playlist rejects.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone radio; see isPhone.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // Cache actions exist only for remote tracks that are not live streams, and only while
            // the cache service is bound. A downloaded track gets play or resume plus pause, stop,
            // rewind and delete; a queued or downloading one gets stop download; any other gets
            // the two download choices.
            if (item != null && audioCacheService != null && item.isRemote() && !item.type.isLiveStream()) {
                final CacheItem cacheItem = audioCacheService.getItem(item.uri);

                if (cacheItem.downloaded) {
                    if (cacheItem.state == CacheItem.CacheState.PAUSED) {
                        menu.add(15, trackIndex, 0, R.string.Audio472675_menu_resume);
                    } else {
                        menu.add(14, trackIndex, 0, R.string.Audio472675_menu_play);
                    }

                    menu.add(16, trackIndex, 0, R.string.Audio472675_menu_pause);
                    menu.add(17, trackIndex, 0, R.string.Audio472675_menu_stop);
                    menu.add(18, trackIndex, 0, R.string.Audio472675_menu_rewind);
                    menu.add(19, trackIndex, 0, R.string.Audio472675_menu_delete);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.Audio472675_menu_stop_download);
                } else {
                    menu.add(11, trackIndex, 0, R.string.Audio472675_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.Audio472675_menu_download);
                }
            }
        }
    }

    /**
     * Defaults to true and turns false only when a TelephonyManager is returned and reports
     * PHONE_TYPE_NONE.
     */
    private boolean isPhone() {
        boolean isPhone = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }

        return isPhone;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a request is pending, it continues to
     * setRingtoneWithPermission; otherwise the pending request is dropped. super still runs for
     * every code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472675_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reconciles the cache service's entries for this playlist on a background thread. For every
     * track in the cache it checks the file on disk and, when the service holds this playlist,
     * mirrors the player's state onto the current track. It returns whether any entry changed, and
     * onPostExecute then redraws the list. syncCache sets activity before execute, and the task
     * reads that activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask {
        private Audio472675 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean itemsChanged = false;
            final Playlist p = activity.playlist;

            if (p != null && activity.audioCacheService != null) {
                // Read once per run; when storage is unavailable every downloaded entry is treated
                // as missing its file.
                final boolean storageAvailable = CacheSettings.isStorageAvailable();
                final boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                boolean playlistIsCurrent = false;

                if (activity.audioService != null) {
                    playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist this empty item is compared against
                    // instead; every use of isCurrentItem below is also guarded by
                    // playlistIsCurrent.
                    final AudioItem currentItem = (playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int trackCount = activity.playlist.size();

                    // isCancelled is checked each pass, so syncCache or onStop can end a long loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isInCache(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded entry keeps its flag only when storage is
                                // available, it names a file and that file exists; otherwise the
                                // flag is cleared. For example, a cached file that was deleted
                                // makes the entry lose its downloaded flag on the next run.
                                if (cacheItem.downloaded) {
                                    boolean needRemoval = true;

                                    if (storageAvailable) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final String localFilePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            final File localFile = new File(localFilePath);

                                            if (localFile.exists()) {
                                                needRemoval = false;
                                            }
                                        }
                                    }

                                    if (needRemoval) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean needRemoval = true;

                                    if (storageAvailable) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final String localFilePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            final File localFile = new File(localFilePath);

                                            if (localFile.exists()) {
                                                needRemoval = false;
                                            }
                                        }
                                    }

                                    if (needRemoval) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }

                                    itemsChanged = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // When CacheSettings.isDownloadAllowed() is true, a QUEUED entry's
                                // download is started at once instead of waiting; live streams and
                                // items that are not cacheable are skipped.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; this marks the list changed on
                            // every run during playback.
                            if (playlistIsCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the disk checks run; playback states are left as
                    // they are.
                    final int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.audioCacheService.isInCache(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean needRemoval = true;

                                    if (storageAvailable) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final String localFilePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            final File localFile = new File(localFilePath);

                                            if (localFile.exists()) {
                                                needRemoval = false;
                                            }
                                        }
                                    }

                                    if (needRemoval) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean needRemoval = true;

                                    if (storageAvailable) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final String localFilePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            final File localFile = new File(localFilePath);

                                            if (localFile.exists()) {
                                                needRemoval = false;
                                            }
                                        }
                                    }

                                    if (needRemoval) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }

                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }

            // The flag is boxed because the task's result type is Object; onPostExecute unboxes
            // it.
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when something changed and the task
         * wasn't cancelled, so a replaced task never redraws.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean boolResult = (Boolean) result;

            if (!isCancelled() && boolResult && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved state, and then obtains the playlist by one of
     * three paths: a file load through the manager, a direct build from resources, or waiting for
     * a manager job already running. Control colors start from the theme until the toolbar swatch
     * arrives.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio472675_activity_title);
        // The music controls are inflated into the stub; View.NO_ID keeps the inflated view's own
        // id instead of assigning a new one.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View v = viewStub.inflate();

            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them on every state change.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this list, because playTrack, onClick and the receivers use
        // recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the audio theme id as not yet read.
        if (audioThemeId == -1) {
            audioThemeId = AppUtils.getAudioThemeId(this);
        }

        boolean hasPendingTrackInfo = false;

        // Restores the info dialog state, status text and menu flags saved by onSaveInstanceState;
        // the keys must match that method exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was running when the screen was destroyed counts as pending track info,
            // which makes the playlist load below use a zero age limit.
            if (pendingTrackItem != null) {
                hasPendingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        // A recreated screen doesn't read the launch extra again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlay = false;

        // When the manager is neither loading nor expanding, expandable playlists are loaded from
        // the saved file, and others are built at once from the resource arrays with the stored
        // modes.
        if (!Audio472675_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio472675_track_types, R.array.Audio472675_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 while track info is showing or being fetched, otherwise 86,400,000 ms, which
                // is 24 hours.
                final long maxCacheAgeMillisecs = (showingTrackInfo || hasPendingTrackInfo ? 0 : 86400000);
                loadPlaylist(maxCacheAgeMillisecs);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.baseName = "Audio472675/playlist_902618_532887_472675";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio472675_track_files,
                        R.array.Audio472675_track_titles,
                        R.array.Audio472675_track_descriptions,
                        R.array.Audio472675_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.playlistMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.tag = getClass().getName();
                playlist = tracksBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            // A manager job is already running, so its broadcast will deliver the playlist. On a
            // fresh launch the flags are computed here; on recreation the restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio472675_track_types,
                        R.array.Audio472675_track_files);
            }

            if (Audio472675_PlaylistManager.isExpanding(this)) {
                // expanding may still be running
                startRefreshProgress();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar color yet, so colors come from the toolbar theme;
        // onToolbarSwatchReady repeats this with the real text color.
        applyControlColors(-1);
    }

    /**
     * Creates the dialogs shown with showDialog. Id 2 is the track info dialog; its view is kept
     * in trackInfoView for onPrepareDialog and onSaveInstanceState, and OK or cancel clear
     * showingTrackInfo. Id 3 is the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        Context context = this;

        switch (id) {
            case 2:
                final LayoutInflater li = LayoutInflater.from(context);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3:
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);

                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress stops the fetch and clears it; removeDialog
                        // drops the dialog so the next showDialog(3) builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before every show of a managed dialog. For id 2 it copies the stored texts into the
     * view, showing the artist, album, year, stream status and description sections only when
     * their text is non-empty; a missing title shows the track_has_no_title text. For id 3 it
     * starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the view exists, so a dialog
            // shown after its listeners cleared the flag keeps its old contents.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams go to StreamMetadataTask unless their URI equals lastBadHtml, in which
            // case empty stream info is shown at once. Asset tracks read their tags from the asset
            // file, and all others use LocalFileMetadataTask. The running task is kept in
            // pendingTask so onDestroy and the cancel listener can stop it.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A null URI also fails this check and takes the known-bad path below.
                    if (isNotLastBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        final Audio472675TrackListener trackListener = new Audio472675TrackListener(this, item);
                        final StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.TrackListener() {
                            @Override
                            public void onTrackInfo(final TrackMetadata result) {
                                trackListener.onTrackInfo(result);
                            }

                            @Override
                            public void onTrackError(final String uri, final int errorCode) {
                                // The listener remembers a bad stream; the progress dialog gives
                                // way to the failure toast, unless the screen cancelled the fetch itself.
                                trackListener.onTrackError(uri, errorCode);
                                prepareTrackInfoDialog();
                                cancelInfoTimeout();
                                if (errorCode != StreamMetadataTask.ERROR_CANCELLED) {
                                    uiHandler.post(new Audio472675ErrorToast(Audio472675.this));
                                }
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        // The timeout runs alongside the task; if no result or error cancels it
                        // within TRACK_INFO_TIMEOUT_MS, the error toast fires.
                        startInfoTimeout();
                        return;
                    }

                    // A known bad stream is not asked again: title and description only.
                    uiHandler.post(new Audio472675ShowInfoTask(this, item));
                    return;
                }

                // Tracks that are not live streams: the listener below turns local tags into
                // dialog texts.
                pendingTrackItem = item;
                final LocalFileMetadataListener listener = new LocalFileMetadataListener() {
                    @Override
                    public void onMetadataReady(final LocalTrackMetadata result) {
                        // Falls back to the playlist item's own fields when the task returned no
                        // tags.
                        final LocalTrackMetadata tags = result != null ? result : new LocalTrackMetadata();
                        // For example, a null result for an item titled "Intro" still opens the
                        // dialog with "Intro" and the item's own album, artist and year.
                        if (result == null) {
                            tags.title = item.title;
                            tags.album = item.album;
                            tags.artist = item.artist;
                            tags.year = item.year;
                        }
                        // Pending state is cleared at once on the callback's thread; the dialog
                        // swap is posted so the views change on the UI thread.
                        pendingTask = null;
                        pendingTrackItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    cancelInfoTimeout();
                                    trackTitle = tags.title;
                                    trackAlbum = tags.album;
                                    trackArtist = tags.artist;
                                    trackYear = tags.year;
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    final AssetFileMetadataTask task = new AssetFileMetadataTask(listener);
                    pendingTask = task;

                    try {
                        final String fileName = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when it has one. For example
                        // folder "Audio472675" and uri "a.mp3" give "Audio472675/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        startInfoTimeout();
                        return;
                    } catch (IOException e) {
                        // openFd fails for a missing or compressed asset; the dialog then shows
                        // the item's own title and description with no stream info.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                // A remote file's tags come through the info callback.
                final LocalFileMetadataTask task = new LocalFileMetadataTask(item.isRemote() ? new Audio472675InfoCallback(this, item) : listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                startInfoTimeout();
                return;
            }

            // No item is pending, so the progress dialog is closed. The removal is posted rather
            // than done inside this callback, which runs while that dialog is being shown.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Entry point for info results from other classes. Pending state is cleared right away; on the
     * UI thread the progress dialog and its timeout are removed, the texts are set, and dialog 2
     * opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        pendingTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    cancelInfoTimeout();
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns stream metadata into dialog texts. TrackMetadata.empty() is recognized by identity and
     * gives just the item title with no stream block. Otherwise a non-empty song title follows the
     * item title after two line separators, so "Radio" and "Song" give "Radio", a blank line, then
     * "Song". The stream block lists online or offline status (non-zero streamStatus is online),
     * current listeners against the limit, peak, maximum and bitrate, one per line. Artist, album
     * and year are always cleared.
     */
    private void setTrackInfo(final AudioItem item, final TrackMetadata info) {
        String shoutcastText;

        if (info != null && info != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.listenerLimit))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Inflates the menu, promotes share to an always-visible action or removes it, and keeps or
     * removes refresh depending on needRefreshAction. A progress request recorded before the menu
     * existed is replayed once the refresh item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // Clearing the reference makes later progress calls only toggle the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Scrolls to the current track only when its index is valid; otherwise a toast says
            // there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentTrackIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentTrackIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so
                // setupPlaylistAdapter scrolls back to it when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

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

            // Share text comes from the service when its player is prepared: the now-playing text
            // unless it is the no-track placeholder, plus a sharable URI. Otherwise the local
            // current item is described by getListeningToText. If both give nothing, the app name
            // is shared.
            case R.id.share: {
                String track = "";

                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasSharableUri()) {
                        if (track.length() > 0) {
                            track = track + " ";
                        }

                        track = track + String.format("%s", currentItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                    track = getListeningToText(playlist.getCurrentItem());
                }

                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppUtils.getAppName(this, audioThemeId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }

            // Stop goes to the service as an intent; without a bound service the item still counts
            // as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Saves the list position whenever the screen leaves the foreground, and clears
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Set when the system keeps an object across a configuration change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The description scroll is read from the
     * view only while the info dialog shows; otherwise no scroll value is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with the START action and player type 0, binds the cache service,
     * registers the three local receivers, then refreshes the seek bar. playerBinding marks a bind
     * in progress, so a second onStart before the connection arrives doesn't bind again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlaybackType(this);
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            final Intent startPlayerIntent = new Intent("com.dev.app.georg.alrassi.audio.action.START", null, this, AudioService.class);
            startPlayerIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
            bindService(startPlayerIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns false when the bind fails, which leaves cacheBound false so
            // onStop doesn't unbind.
            cacheBound = bindService(new Intent("com.dev.app.georg.alrassi.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only after onStop cleared them, so each is registered once per
        // start.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dev.app.georg.alrassi.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.georg.alrassi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.georg.alrassi.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.georg.alrassi.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.georg.alrassi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.georg.alrassi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService may still be null here, which shows the reset display until
        // onServiceConnected refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // -1 means no background color was supplied, so the music controls keep their background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);

            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }

        applyControlColors(textColor);
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. A color of -1 takes the active
     * color from the toolbar theme; any other value is used as is. inactiveColor equals
     * activeColor unless a toolbar theme exists, in which case getInactiveColor derives it from
     * the active color.
     */
    private void applyControlColors(final int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                final android.content.res.Resources.Theme lightTheme = ThemeUtils.resolveTheme(this, toolbarTheme);
                activeColor = ThemeUtils.getActiveColor(lightTheme);
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            final android.content.res.Resources.Theme lightTheme = ThemeUtils.resolveTheme(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(lightTheme, activeColor);
        }

        // Play, pause, prev, next and the title and time texts get activeColor; the shuffle and
        // repeat indicators start inactive and are recolored by their update methods.
        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops any running info fetch and its timeout before the screen goes, and drops the service
     * reference; the binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        cancelInfoTimeout();
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and starts the local
     * current track, or index 0 without a playlist. Previous and next go to the service only when
     * it holds this playlist; otherwise they move the local selection and redraw the list. The
     * repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        switch (id) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrackIndex() : 0);
                    intent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.movePrevious();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:
                final Playlist.RepeatMode repeatMode = getRepeatMode();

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

                break;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) under "listIndex", along with the
     * playlist's player state and current track, in the activity's own preferences. onPause and
     * the refresh action call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int positionToSave = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (positionToSave == -1) {
                positionToSave = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", positionToSave);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * For expandable playlists the manager's stored status decides the reload: EXPANDED expands
     * again, SAVED loads the file with a 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio472675_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Releases what onStart set up: saves an expandable playlist the manager hasn't saved yet,
     * cancels the cache task, unbinds both services, unregisters the receivers, and drops cached
     * views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blink starts again when the service connects on the next start.
        blinkTimer.stop();

        if (playlistExpandable && !Audio472675_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in progress is unbound too, since bindService already registered the
        // connection.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // A null seekBar stops progressRunnable from re-posting.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * The WRITE_SETTINGS grant is needed only from API 23 (M); earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; null counts as bad.
     */
    private boolean isNotLastBadHtml(final String uri) {
        return (uri != null && (!uri.equals(lastBadHtml)));
    }

    /** Closes the progress dialog with the failure toast if no track info came in time. */
    private void startInfoTimeout() {
        // Cancelling first keeps at most one timeout posted at a time.
        cancelInfoTimeout();
        infoTimeout = new Audio472675ErrorToast(this);
        // The runnable fires after TRACK_INFO_TIMEOUT_MS, 20000 ms, unless cancelInfoTimeout
        // removes it.
        uiHandler.postDelayed(infoTimeout, TRACK_INFO_TIMEOUT_MS);
    }

    /**
     * Called by the result paths and by onDestroy; does nothing when no timeout is posted.
     */
    void cancelInfoTimeout() {
        if (infoTimeout != null) {
            uiHandler.removeCallbacks(infoTimeout);
            infoTimeout = null;
        }
    }

    /** Clears the fetch that is ending, so dialog 2 shows fresh info from its top. */
    void prepareTrackInfoDialog() {
        pendingTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    void updateUi() {
        updateSeekBar();
    }

    /**
     * Stores the pending request, then sets the tone at once if storage permission is already
     * held, or asks for it first. The track index is stored in pendingTrackIndex, and every later
     * step hands it to setRingtone. The request code (1, 2 or 3) selects ringtone, notification
     * sound or alarm sound. It is also reused as the permission request code, so
     * onRequestPermissionsResult can tell the three apart.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, an explanation dialog comes first; its OK asks
            // for the permission with the pending code, and cancel or dismiss drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio472675.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
                return;
            } else {
                // The result arrives in onRequestPermissionsResult under this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        } else {
            // Permission is already held: the code picks the tone type, and the pending request is
            // cleared afterward; any other code sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, a valid index with an item, not
     * a live stream, and not a ringtone on a device without a phone; each failure shows its own
     * toast. Otherwise the item, the playlist folder and the tone type go to SetRingtoneService.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.georg.alrassi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dev.app.georg.alrassi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Codes 1, 2 and 3 come from setRingtoneWithPermission; a grant sets the matching tone type
     * for the pending track, and a denial does nothing more. Other codes go to super. The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dispatches on the group set in onCreateItemContextMenu, with the item id as track index; an
     * id of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int contextMenuGroup = menuItem.getGroupId();
        final int trackIndex = menuItem.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (contextMenuGroup) {
            // Track info: the item is stored and the progress dialog opened, and onPrepareDialog
            // then starts the fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }

                break;

            // Tone entries: without the system write-settings grant, requestWriteSettings leads
            // through the settings screen and onActivityResult back to setRingtoneWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }

                break;

            case 4:
                // Shares the chosen track with the same text builder; a missing playlist or item
                // gives a toast instead.
                if (shareEnabled) {
                    String shareText = "";
                    Intent intent = null;

                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            shareText = getListeningToText(item);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, audioThemeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case 11:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Two request codes are drawn from NotificationIds, one for the play
                        // PendingIntent and one for the playlist-load PendingIntent. The system
                        // matches and reuses PendingIntents that have the same request code and an
                        // equal intent. Distinct codes keep these two, and those built for other
                        // tracks, apart.
                        final int requestCode = NotificationIds.next();
                        final Playlist p = playlist;
                        final String title = item.title;
                        final Intent intent = new Intent("com.dev.app.georg.alrassi.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);

                        if (p != null) {
                            intent.putExtra("com.dev.app.georg.alrassi.extra.PLAYLIST_ID", p.id);
                        }

                        intent.putExtra("com.dev.app.georg.alrassi.extra.PLAYLIST_MANAGER_PREFIX", Audio472675_PlaylistManager.getActionPrefix());

                        if (title != null && title.isEmpty() == false) {
                            intent.putExtra("com.dev.app.georg.alrassi.extra.TITLE", title);
                        }

                        // The play intent also carries a pending intent that asks the manager to
                        // load the playlist file, next to the playlist id and the manager's action
                        // prefix.
                        final Intent playlistLoadIntent = Audio472675_PlaylistManager.createLoadIntent(this, "Audio472675_playlist.json");
                        final PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
                                NotificationIds.next(),
                                playlistLoadIntent,
                                0);
                        intent.putExtra("com.dev.app.georg.alrassi.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                        final PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (playIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent carries the same URI, autoplay flag and play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.dev.app.georg.alrassi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Download without playback, directly or through a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            final Intent intent = new Intent("com.dev.app.georg.alrassi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case 13:
                // Stopping a download needs the bound cache service; while it is unbound nothing
                // happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;

            // Play and resume both go through playTrack for that index.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, stop and restart act only when the service holds this playlist and the chosen
            // track is its current one; otherwise nothing is sent. startPosition and the resume flag
            // are reset before the command goes out.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(trackIndex);

                    if (playlistIsCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(trackIndex);

                    if (playlistIsCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                break;

            // Rewind: when the chosen track is the service's current one, the player also seeks to
            // 0; either way the cached resume position goes to 0 when the cache service is bound,
            // and the list is redrawn if anything was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(trackIndex);

                    if (playlistIsCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
                        }

                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Delete removes the cached file, directly or through a DELETE intent when the service
            // is unbound.
            case 19:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            final Intent intent = new Intent("com.dev.app.georg.alrassi.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Stores the pending request and explains why the write-settings grant is needed. OK opens the
     * system screen for this package with request code 50, which onActivityResult handles; cancel
     * or dismiss drops the request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.georg.alrassi"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * One listener serves both buttons; its which argument tells OK from cancel.
     */
    private void showPermissionDialog(final String message,
                   final DialogInterface.OnClickListener listener,
                   final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * One Toast is created on first use and reused, with only its text replaced on later calls.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; nothing happens if the layout lacks it.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so it is still saved with the
     * instance state and compared against later.
     */
    private void setStatusText(final String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Shows pause while this playlist is playing and play otherwise, so exactly one of the two is
     * visible when both exist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean show = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the player on its track; with no
     * service playlist it is handed over as is. A service playlist that neither matches the old
     * local one nor is the same playlist as the new one is left in place. Otherwise, when it
     * doesn't match the old one, an index of -1 or one no longer pointing at the playing item is
     * replaced by searching the new playlist for that item, then its URI; index -1 while a track
     * at 5 in the new list plays gives 5.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentTrackIndex();

                    if (currentIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentTrackIndex(currentIndex);
                    }
                }

                // The player's state is copied so the new playlist carries the same playing or
                // paused status.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Inflated by onCreateDialog for dialog 2; read by onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * Tint colors for the controls; applyControlColors replaces both in onCreate and when the
     * toolbar swatch is ready.
     */
    int activeColor = 0xDFFFFFFF;
    int inactiveColor = 0xDFFFFFFF;
    boolean autoPlay;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private TextView currentTimeView;
    private TextView titleView;
    private Toast toast = null;
    /**
     * playerBound is true once the player connection reports in; playerBinding marks a bind issued
     * but not yet connected. onStop unbinds when either is set.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Switches for the context menu entries and the share action; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    PlaybackType playbackType = PlaybackType.STREAM;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible, so it blinks while
     * playback is paused. Paused broadcasts and connections start it; stopBlinking and onStop stop
     * it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * How long the info progress may run before the error toast closes it: 20 seconds.
     */
    private static final long TRACK_INFO_TIMEOUT_MS = 20000;
    private Runnable infoTimeout;
    /**
     * Reads the player position into the seek bar and time label, then re-posts itself every 1000
     * ms while the service plays; it stops when playback stops or seekBar is null after onStop. A
     * -1 position sets progress to -1 and shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int timeMillisecs = audioService.getPosition();

                    if (timeMillisecs != -1) {
                        seekBar.setProgress(timeMillisecs);
                        setCurrentTime(TimeFormat.format(timeMillisecs));
                    } else {
                        seekBar.setProgress(timeMillisecs);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Receives the bound player. It refreshes the seek bar, starts blinking if this playlist is
     * paused, and reconciles playlists: an empty service playlist gets the local one, and when
     * both are the same playlist the local field adopts the service's instance. A different
     * non-empty playlist in the service is left playing. Pending auto-play then runs, and the
     * indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder exposes the service through serviceRef; get() may return null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;

            updateSeekBar();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Here the auto-play request is acted on without checking the service's current
                // state.
                if (autoPlayTrack >= 0) {
                    // auto-play a track on startup
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            playerBound = false;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dev.app.georg.alrassi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the bound cache service, points it at "audio_cache.dat", preloads
     * "Audio472675_cache.dat", and then starts a cache sync so the list shows current download
     * states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio472675_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles player broadcasts, ignoring all of them unless the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dev.app.georg.alrassi.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.dev.app.georg.alrassi.extra.STATE");
                intent.getIntExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);

                // The state name must be a PlaybackState constant; valueOf throws
                // IllegalArgumentException for any other name and NullPointerException for a
                // missing extra.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button and resets the bar; Paused shows play and
                    // blinks the time; Playing restarts progress; Stopped resets the bar and
                    // blanks the status unless the no-track text is shown. The list is redrawn
                    // after every state change.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }

                        break;

                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.georg.alrassi.broadcast.POSITION_CHANGED".equals(action) &&
                    (seekBar != null)) {
                // Position updates apply only once the seek bar has been found; a missing extra
                // reads as 0.
                final int currentTime = intent.getIntExtra("com.dev.app.georg.alrassi.extra.SEEK_POSITION", 0);
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormat.format(currentTime));
            } else if ("com.dev.app.georg.alrassi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track placeholder. A non-empty text
                // arriving while the player is stopped and a real status is shown is blanked
                // instead.
                String text = intent.getStringExtra("com.dev.app.georg.alrassi.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setStatusText(text);
            } else if ("com.dev.app.georg.alrassi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.georg.alrassi.broadcast.ERROR".equals(action)) {
                final String errorTitle = intent.getStringExtra("com.dev.app.georg.alrassi.extra.ERROR_MESSAGE");

                if (errorTitle != null) {
                    setStatusText(errorTitle);
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the new playlist with the stored
     * modes, hand it to the service through syncServicePlaylist, rebuild the list and indicators
     * and start a cache sync. NOT_LOADED falls back to expanding; SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old playlist:
                // the service is updated when it had none or held the old version.
                final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode rm = getRepeatMode();
                final Playlist.PlaylistMode pm = getPlaylistMode();
                final Playlist loadedPlaylist = Audio472675_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.playlistMode = pm;
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    syncCache();

                    // A loaded playlist is written back at once; the expanded one isn't, because
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap, the seek bar and blinking follow the service again.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode rm = getRepeatMode();
                final Playlist.PlaylistMode pm = getPlaylistMode();
                final Playlist loadedPlaylist = Audio472675_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.playlistMode = pm;
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    syncCache();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress stops whether or not a playlist was delivered.
                stopRefreshProgress();
            } else if ("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dev.app.georg.alrassi.Audio472675.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh progress; other statuses are ignored. An
                // unknown status name makes valueOf throw IllegalArgumentException.
                final String errorStatusString = intent.getStringExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.STATUS");

                if (errorStatusString != null) {
                    final PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /** Brings the cache entries of the playlist's tracks in line with their files and the player. */
    private void syncCache() {
        // A running task is cancelled with interruption, which also keeps its onPostExecute from
        // running, and a new task is bound to this screen and started.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }

        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Leaves the time label visible after stopping the timer; does nothing before the label has
     * been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
