/*
 * An Android screen that shows one playlist of audio tracks and drives playback through a bound
 * AudioService and track caching through a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks Audio472679_PlaylistManager to load or expand it, and the
 * manager's reply comes back through a local broadcast. onStart binds both services and registers
 * four local broadcast receivers, and onStop undoes all of that, so every service and receiver
 * reference is only valid between those two calls. The control bar, list rows and per-track
 * context menu send intents to the services. The results arrive as broadcasts that refresh the
 * seek bar, title and rows. Track details are fetched in the background behind progress dialog 3
 * and then shown in dialog 2, and the shuffle and repeat choices are kept in shared preferences.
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

import com.dev.app.georg.alrassi.Playlist.PlaylistMode;
import com.dev.app.georg.alrassi.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens for clicks on its own control buttons, and for row clicks and row context
 * menus from PlaylistAdapter, which passes the row's playlist index into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio472679 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Set only in playerConnection.onServiceConnected and cleared in onDestroy; nearly every use
	 * checks it for null, because the binding arrives asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * serviceStartRequested is set before bindService returns, so onStop unbinds even when the
	 * connection callback has not arrived yet; serviceBound alone would miss that window.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	/**
	 * Each flag decides whether its entry is added in onCreateItemContextMenu and whether the
	 * chosen entry is acted on in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * These codes do three jobs: they are the pending "type" parked in pendingPermissionRequest,
	 * the request code passed to requestPermissions, and the case labels that
	 * onRequestPermissionsResult uses to pick the ringtone kind.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Context menu group ids. The group picks the action and the item id carries the track index,
	 * so every value here must stay distinct for the two switches in onContextItemSelected to
	 * route correctly.
	 */
	private static final int CONTEXT_MENU_SUBMENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_SUBMENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SUBMENU_ALARM = 3;
	private static final int CONTEXT_MENU_SUBMENU_SHARE = 4;
	private static final int CONTEXT_MENU_SUBMENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_SUBMENU_PLAY = 11;
	private static final int CONTEXT_MENU_SUBMENU_SAVE = 12;
	private static final int CONTEXT_MENU_SUBMENU_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_SUBMENU_CACHE_PLAY = 14;
	private static final int CONTEXT_MENU_SUBMENU_CACHE_RESUME = 15;
	private static final int CONTEXT_MENU_SUBMENU_CACHE_PAUSE = 16;
	private static final int CONTEXT_MENU_SUBMENU_CACHE_STOP = 17;
	private static final int CONTEXT_MENU_SUBMENU_REWIND = 18;
	private static final int CONTEXT_MENU_SUBMENU_DELETE = 19;

	/**
	 * -1 means nothing pending. The pair stays set across the trip to the system settings screen
	 * or the permission prompt, and is cleared on refusal, on cancel, or once setRingtone has run.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read once from the launch intent extra "AutoPlayTrack"; the first of refreshPlaylistAdapter
	 * or the service connection to see a value of 0 or more plays that track and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;

	/**
	 * Request code for startActivityForResult to the system write-settings screen;
	 * onActivityResult matches on it to resume the parked sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	private Playlist playlist;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the following onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The blinker flips this each tick, so the elapsed time label alternates between shown and
	 * hidden while paused.
	 */
	private boolean labelVisible = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it tracks playlistExpandable and
	 * is saved in the instance state so a recreated screen keeps the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the resource track list needs the playlist manager to expand it; onRestart and
	 * onStop act only when it is true.
	 */
	private boolean playlistExpandable;

	/**
	 * These six strings fill the sections of track info dialog 2 in onPrepareDialog; an empty or
	 * null field hides its section. They survive recreation through the instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose details are being fetched. Dialog 3's onPrepareDialog reads it to start the
	 * fetch; when it is restored from the bundle, onCreate treats the fetch as unfinished.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel reset it, and
	 * onPrepareDialog fills the views only when it is set.
	 */
	boolean showingTrackInfo;

	private static boolean trackInfoEnabled = true;

	/**
	 * Set when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation then and clears it.
	 */
	private boolean progressWhenReady;
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;
	/**
	 * The last text given to setTrackTitle. Other methods compare it against the no_track string
	 * to tell whether a real title is showing.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Vertical scroll of the track info text, read from the live view in onSaveInstanceState and
	 * reapplied when dialog 2 is prepared; new info resets it to 0.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The metadata task that is running, kept so that cancelling dialog 3 or destroying the screen
	 * can stop it; it is nulled once a result or error is handled.
	 */
	HttpAsyncTask trackInfoTask;

	protected LinearLayoutManager layoutManager;

	/**
	 * Static and therefore shared by every instance of this screen.
	 */
	private static AndromoActivity.ActivityHelper parentReachabilityChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers, onStop unregisters and nulls.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * When the cache service connects, the screen points it at the circular buffer file, preloads
	 * this screen's cache data file and then reconciles the playlist's cache states through
	 * startCacheSync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile(CIRCULAR_BUFFER_FILENAME);
			audioCacheService.preloadFile("Audio472679_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheApi = null;
		}
	};

	/**
	 * Only cleared when the cache service disconnects.
	 */
	private AudioCacheApi audioCacheApi;

	private CacheSyncTask cacheSyncTask;
	/**
	 * Keys in the named store returned by getPrefs; LIST_INDEX, PLAYER_STATE and CURRENT_TRACK
	 * below go to the activity-private store from getPreferences instead.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * File name handed to the cache service's setCurrentFile when it connects.
	 */
	private static final String CIRCULAR_BUFFER_FILENAME = "audio_cache.dat";

	protected RecyclerView playlistView;

	/**
	 * -1 until onCreate asks AppUtils for the theme id; the value is also passed when the app name
	 * is looked up for share text.
	 */
	int audioThemeId = -1;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlaybackType playbackType = PlaybackType.STREAM;

	// Toggles the elapsed time label while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies labelVisible and then flips it, so consecutive ticks alternate
			// between visible and invisible; stopBlinking forces the label back to visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(labelVisible ? View.VISIBLE
						: View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});
	/**
	 * Kept from the toolbar swatch so the music control bar can share the toolbar background.
	 */
	private int toolbarColor;
	/**
	 * Starting colours that apply until applyToolbarColors runs at the end of onCreate and again
	 * on every toolbar swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * One Toast is reused so that quick mode changes replace the message instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	private int lastRotation = -1;
	/**
	 * The uri of a live stream whose metadata fetch failed; isDifferentFromLastHtml compares
	 * against it so the same stream is not fetched again, and it is saved in the instance state
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so the
	 * runnables posted to it run on that thread's looper; the dialog and toast work from
	 * background callbacks goes through here.
	 */
	private final Handler handler = new Handler();
	/**
	 * 20000 ms, so a track info fetch that has not finished within 20 seconds is closed by the
	 * error toast runnable.
	 */
	private static final long TRACK_INFO_TIMEOUT_MS = 20000;
	/**
	 * The delayed error runnable currently posted, or null; it is kept so cancelInfoTimeout can
	 * remove exactly that callback.
	 */
	private Runnable infoTimeout;
	/**
	 * Null when the menu has not been created or the refresh item was removed; the refresh
	 * animation methods fall back to progressWhenReady in that case.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The stored preference wins. Enum valueOf throws on an unknown name instead of returning
	 * null, so the fallback chain below (playlist, then service, then SEQUENTIAL) only runs when
	 * getPrefs returns null.
	 */
	private PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
					PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getPlaylistMode, for the repeat mode, with OFF as both the stored default and
	 * the last fallback.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
					RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * A store with a fixed name, unlike the activity-private getPreferences store that
	 * savePlaybackState uses, so the shuffle and repeat choices live apart from the scroll and
	 * track state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.dev.app.georg.alrassi.AudioActivity",
				Context.MODE_PRIVATE);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio472679_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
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

	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Runs when the user returns from the system write-settings screen. If writing is now allowed,
	 * or the platform is below M where there is no such runtime gate, the parked sound request
	 * resumes; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST:
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& Settings.System.canWrite(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
				// Both values were parked by requestWriteSettingsPermission; if either was cleared
				// in the meantime there is nothing to resume.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingPermissionRequest,
							pendingTrackIndex);
				}
			} else {
				// Permission was still refused, so the parked request is discarded.
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the music control bar buttons by view id. Play, pause and stop go to the service as
	 * start-service intents, and prev and next go to the service only while it plays this
	 * playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The screen's playlist is handed to the service first so the play action
					// plays from this list, starting at its current track, or at index 0 when
					// there is no playlist.
					audioService.setPlaylist(playlist);
					// Playback starts from the beginning of the track rather than from a
					// remembered position.
					audioService.startPosition = 0;
					Intent play = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					play.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX",
							playlist != null ? playlist
									.getCurrentTrackIndex() : 0);
					play.putExtra(
							"com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
					startService(play);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, the service itself moves back. Otherwise only
				// the local selection moves and the rows are redrawn, so nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.movePrevious();
						RecyclerView.Adapter adapter = playlistView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as prev: the service advances its own list, or the local playlist
				// advances with reason MANUAL and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes; any mode other than SEQUENTIAL switches back to
				// SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
				// with a toast naming the new mode each time.
				final RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Plays the tapped row.
	 */
	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), means the row is no longer
		// bound to an item, so it is ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. Every entry carries the action in its group id and
	 * the row index in its item id, which onContextItemSelected reads back; nothing is added for
	 * an invalid index.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_SUBMENU_TRACK_INFO, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices whose phone type is not PHONE_TYPE_NONE.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_SUBMENU_RINGTONE, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_SUBMENU_NOTIFICATION, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_SUBMENU_ALARM, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SUBMENU_SHARE, index, 0,
						R.string.audio_context_menu_share);
			}
			// A remote file that is not live offers the cache entries its cache state allows.
			if (item != null && item.isRemote() && !item.type.isLiveStream()) {
				// Without a bound cache service an empty CacheItem is used, so the entries follow
				// whatever state that empty item reports.
				CacheItem cached = audioCacheService != null ? audioCacheService.getItem(item.uri)
						: CacheItem.empty();
				// True only when the service plays this playlist and this row is its current
				// track; audioService is known to be non-null whenever this is true.
				boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentTrack(index);
				// For a downloaded file: resume if this row is paused, otherwise play; pause only
				// while it plays; stop unless it is already stopped; rewind and delete always.
				if (cached.downloaded) {
					boolean paused = current && audioService.isPaused();
					menu.add(paused ? CONTEXT_MENU_SUBMENU_CACHE_RESUME : CONTEXT_MENU_SUBMENU_CACHE_PLAY, index, 0,
							paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
					if (current && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_SUBMENU_CACHE_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
					if (current && !audioService.isStopped()) {
						menu.add(CONTEXT_MENU_SUBMENU_CACHE_STOP, index, 0, R.string.audio_context_menu_stop);
					}
					menu.add(CONTEXT_MENU_SUBMENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
					menu.add(CONTEXT_MENU_SUBMENU_DELETE, index, 0, R.string.audio_context_menu_delete);
				} else if (cached.state == CacheItem.CacheState.QUEUED
						|| cached.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(CONTEXT_MENU_SUBMENU_STOP_DOWNLOAD, index, 0,
							R.string.audio_context_menu_stop_download);
				} else {
					// Not cached and not pending: offer to download and play, or to download only.
					menu.add(CONTEXT_MENU_SUBMENU_PLAY, index, 0,
							R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXT_MENU_SUBMENU_SAVE, index, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Reads the track index from the item id and the action from the group id. The first switch
	 * handles sound and share actions; any other group falls through its empty default into the
	 * second switch for playback and cache actions. An id of -1 goes straight to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i;
		final int index = item.getItemId();
		if (index != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
			case CONTEXT_MENU_SUBMENU_RINGTONE:
				if (ringtoneEnabled) {
					// Setting a system sound needs write-settings access on M and later. If access
					// is missing, the type and index are parked and the user is sent to the
					// settings screen, and onActivityResult resumes the request.
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& Settings.System.canWrite(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
						setAsSoundWithPermission(PERMISSION_REQUEST_RINGTONE,
								index);
					} else {
						requestWriteSettingsPermission(
								PERMISSION_REQUEST_RINGTONE, index);
					}
				}
				return true;

			case CONTEXT_MENU_SUBMENU_NOTIFICATION:
				if (notificationEnabled) {
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& Settings.System.canWrite(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
						setAsSoundWithPermission(
								PERMISSION_REQUEST_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(
								PERMISSION_REQUEST_NOTIFICATION, index);
					}
				}
				return true;

			case CONTEXT_MENU_SUBMENU_ALARM:
				if (alarmEnabled) {
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& Settings.System.canWrite(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
						setAsSoundWithPermission(PERMISSION_REQUEST_ALARM,
								index);
					} else {
						requestWriteSettingsPermission(
								PERMISSION_REQUEST_ALARM, index);
					}
				}
				return true;

			case CONTEXT_MENU_SUBMENU_SHARE:
				if (shareEnabled) {
					// Shares the row's text through ACTION_SEND. If buildNowPlayingText gives
					// nothing, the message falls back to "listening to" with the app name; a
					// missing item or playlist only shows a toast.
					i = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String msg = buildNowPlayingText(audioItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to,
										AppUtils.getAppName(this, audioThemeId));
							}
							i = new Intent(android.content.Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(android.content.Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
				return true;
			default:
			}

			switch (groupId) {
			// Download and then play. A play intent for this track and playlist is wrapped in a
			// PendingIntent and handed to the cache download with autoplay on, so playback starts
			// when the cache fires it. Only remote, non-live items qualify.
			case CONTEXT_MENU_SUBMENU_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null)
							&& (audioItem.isRemote())
							&& (!audioItem.type.isLiveStream())) {
						// Each PendingIntent gets a fresh request code from NotificationIds. With
						// flags 0, a PendingIntent matching an earlier one would be reused with
						// its old extras, so the distinct codes keep this track's index and
						// playlist.
						int requestCode = NotificationIds.next();
						Playlist p = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.dev.app.georg.alrassi.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX",
								index);
						playIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE",
								0);
						if (p != null) {
							playIntent.putExtra(
									"com.dev.app.georg.alrassi.extra.PLAYLIST_ID",
									p.id);
						}
						playIntent.putExtra(
								"com.dev.app.georg.alrassi.extra.PLAYLIST_MANAGER_PREFIX",
								Audio472679_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.dev.app.georg.alrassi.extra.TITLE", title);
						}
						// Also carried as a PendingIntent, so the service can have the manager
						// reload this screen's playlist JSON when it needs it.
						Intent loadIntent = Audio472679_PlaylistManager
								.createLoadIntent(this, "Audio472679_playlist.json");
						playIntent.putExtra(
								"com.dev.app.georg.alrassi.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										NotificationIds.next(), loadIntent, 0));
						PendingIntent itemIntent = PendingIntent
								.getService(this, requestCode, playIntent, 0);
						if (itemIntent != null) {
							// A bound cache service is called directly. Otherwise the same request
							// goes out as a DOWNLOAD intent that starts AudioCacheService with the
							// uri, the autoplay flag and the play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(
										audioItem.uri, false,
										true, itemIntent);
							} else {
								Intent download = new Intent(
										"com.dev.app.georg.alrassi.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								download.putExtra(
										"com.dev.app.georg.alrassi.extra.FROM_URI",
										audioItem.uri);
								download.putExtra(
										"com.dev.app.georg.alrassi.extra.AUTOPLAY",
										true);
								download.putExtra(
										"com.dev.app.georg.alrassi.extra.AUTOPLAY_INTENT",
										itemIntent);
								startService(download);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();

							return true;
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			case CONTEXT_MENU_SUBMENU_SAVE:
				// Downloads to the cache without autoplay, using the direct call when bound and
				// the DOWNLOAD intent otherwise; live and local items are ignored.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null)
							&& (audioItem.isRemote())
							&& (!audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService
									.downloadFile(audioItem.uri);
						} else {
							i = new Intent(
									"com.dev.app.georg.alrassi.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							i.putExtra(
									"com.dev.app.georg.alrassi.extra.FROM_URI",
									audioItem.uri);
							i.putExtra(
									"com.dev.app.georg.alrassi.extra.AUTOPLAY",
									false);
							startService(i);
						}

						return true;
					}
				}
				return true;

			case CONTEXT_MENU_SUBMENU_STOP_DOWNLOAD:
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService
								.cancelDownload(audioItem
										.uri);

						return true;
					}
				}

				return true;

			case CONTEXT_MENU_SUBMENU_TRACK_INFO:
				// Parks the item and opens progress dialog 3. That dialog's onPrepareDialog starts
				// the actual fetch, so the item must be set before showDialog.
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			case CONTEXT_MENU_SUBMENU_CACHE_PLAY:
			// Play and resume share one path: playTrackAt hands the list to the service and starts
			// the track.
			case CONTEXT_MENU_SUBMENU_CACHE_RESUME:
				playTrackAt(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case CONTEXT_MENU_SUBMENU_CACHE_PAUSE:
				// Acts only when the service plays this playlist and the row is its current track.
				// Autoplay is turned off so the pause is not undone by an automatic advance.
				if ((audioService != null) && (playlist != null)) {
					Playlist p = playlist;
					boolean playing = p.isSamePlaylist(audioService.getPlaylist());
					if (playing) {
						if (p.isCurrentTrack(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							i = new Intent(audioService.getPauseAction(),
									null, this,
									audioService.getClass());
							startService(i);
						}
					}
				}
				return true;

			case CONTEXT_MENU_SUBMENU_CACHE_STOP:
				// Same guard as pause; the stop action also resets the start position to 0.
				if ((audioService != null) && (playlist != null)) {
					Playlist p = playlist;
					boolean playing = p.isSamePlaylist(audioService.getPlaylist());
					if (playing) {
						if (p.isCurrentTrack(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							i = new Intent(audioService.getStopAction(),
									null, this,
									audioService.getClass());
							startService(i);
						}
					}
				}
				return true;

			case CONTEXT_MENU_SUBMENU_REWIND:
				// The current track is sought to 0 in the service and its cache position reset.
				// For any other row only the cache position is reset, which needs the cache
				// service. The rows redraw only if one of those requests was made.
				boolean requested = false;
				if ((audioService != null) && (playlist != null)) {
					Playlist p = playlist;
					boolean playing = p.isSamePlaylist(audioService.getPlaylist());
					if (playing && p.isCurrentTrack(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService
									.setPosition(
											p.getItemUri(index),
											0);
						}
						requested = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(
								p.getItemUri(index), 0);
						requested = true;
					}
					if (requested) {
						RecyclerView.Adapter adapter = playlistView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case CONTEXT_MENU_SUBMENU_DELETE:
				// Removes the cached copy, directly when the cache service is bound or through a
				// DELETE intent otherwise.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							i = new Intent(
									"com.dev.app.georg.alrassi.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							i.putExtra(
									"com.dev.app.georg.alrassi.extra.FROM_URI",
									audioItem.uri);
							startService(i);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores the saved dialog and menu state,
	 * and then picks the playlist source. The playlist and the service binding are not ready here;
	 * they arrive later through broadcasts and onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio472679_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The layout must be set before inflate; if inflation yields nothing, the stub is
			// hidden.
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Kept in fields because updatePlayPauseButtons swaps the visibility of these two often.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView itself.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (audioThemeId == -1) {
			audioThemeId = AppUtils.getAudioThemeId(this);
		}

		// Set when a fetch was still running at save time; it makes the playlist load below ask
		// for maximum age 0.
		boolean needToGetTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				needToGetTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status back into the title view without waiting for the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch reads the extra; after recreation autoPlayTrack keeps its default
		// -1.
		final Intent intent = getIntent();
		// A recreated screen doesn't read the launch extra again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager holds no playlist, an expandable list is loaded from its JSON file
		// through the manager service and arrives via PLAYLIST_LOADED or NOT_LOADED. A plain list
		// is built right here from the four resource arrays.
		if (!Audio472679_PlaylistManager.hasPlaylist(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio472679_track_types,
					R.array.Audio472679_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, so a saved playlist file up to a day old is accepted.
				// While track info is showing or being fetched, 0 is passed instead; for example,
				// a restore with pendingTrackInfoItem set loads with maximum age 0.
				final long maxAgeMilliseconds = showingTrackInfo || needToGetTrackInfo ? 0l
						: 86400000l;

				loadPlaylist(maxAgeMilliseconds);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.baseName = "Audio472679/playlist_902618_532887_472679";
				builder = builder.addTracks(this, R.array.Audio472679_track_files,
						R.array.Audio472679_track_titles,
						R.array.Audio472679_track_descriptions,
						R.array.Audio472679_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.playlistMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.tag = getClass().getName();
				playlist = builder.build();
				// The synchronous path fills the adapter at once; the asynchronous paths fill it
				// in PlaylistManagerReceiver.
				refreshPlaylistAdapter();
			}
		} else {
			// The manager already holds a playlist. On a fresh start the expandable flag is worked
			// out again; after recreation the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio472679_track_types,
						R.array.Audio472679_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion still running in the manager shows the refresh progress now or, through
			// progressWhenReady, once the menu exists.
			if (Audio472679_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarColors take the colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Builds each dialog once per showDialog id. Id 2 is the track info dialog, whose inflated
	 * view is kept in trackInfoView for onPrepareDialog. Id 3 is the progress dialog shown while
	 * details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// OK and cancel both end the showing state, so a later recreation does not
						// reopen the dialog.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the bar when sharing is enabled and removed otherwise. The
	 * refresh item is kept only for expandable playlists, and a refresh animation requested
	 * earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefreshAction) {
			// Kept so startRefreshAnimation and stopRefreshAnimation can expand or collapse its
			// action view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stops the background fetch so its callbacks do not post dialog work for a screen that is
		// going away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share:
			String msg = "";
			// While the service has a prepared track, its now playing text becomes "listening to"
			// plus the text, unless the text is empty or equals the no_track string; the sharable
			// uri is appended after a space.
			if ((audioService != null) && (audioService.isPrepared())) {
				final String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)
						&& (!title.equals(getString(R.string.no_track)))) {
					msg = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.hasSharableUri()) {
						if (msg.length() > 0) {
							msg = msg + " ";
						}
						msg = msg + audioItem.uri;
					}
				}
			} else if ((playlist != null)
					&& (playlist.getCurrentTrackIndex() != -1)) {
				AudioItem current = playlist.getCurrentItem();
				msg = buildNowPlayingText(current);
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to,
						AppUtils.getAppName(this, audioThemeId));
			}
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_TEXT, msg);
			startActivity(i);

			return true;

		case R.id.goto_current_track:
			// Scrolls only when the current index is valid; -1 or an index out of range gives a
			// toast instead.
			if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentTrackIndex())) {
				layoutManager.scrollToPosition(playlist.getCurrentTrackIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
			}
			return true;

		case R.id.refresh:
			// The scroll position and player state are saved first, then a new expansion is
			// requested; its result replaces the playlist via PLAYLIST_EXPANDED.
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			return true;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			return true;

		// The shuffle choices break out of the switch, so they also reach
		// super.onOptionsItemSelected and return its result.
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			// The repeat choices apply only when a playlist exists; without one they also fall
			// through to super.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				return true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;

		default:
			break;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on every pause means the scroll row and current track are stored even if the
		// process is later killed.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For id 2 it fills the info sections, hiding any section whose
	 * value is empty. For id 3 it starts the fetch that matches the parked item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// When the flag is false the views keep their old text.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText
								.setText(trackTitle != null
										&& trackTitle.length() > 0 ? trackTitle
										: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					// The artist, album, year, shoutcast and description sections all follow one
					// pattern: heading, divider and text are shown together when the value is
					// non-empty and hidden with GONE otherwise.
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

					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLine = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView
							.findViewById(R.id.album_text);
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

					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLine = trackInfoView
							.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView
							.findViewById(R.id.year_text);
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

					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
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

					final View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackDescription != null
							&& trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the newly set text has
								// been laid out; scrolling earlier would clamp against the old
								// content height.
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
			}
			break;

		case 3:
			// Three fetch paths. A live stream gets network metadata unless its uri is the last
			// bad stream. A bundled asset is read from the asset folder. Any other item goes
			// through LocalFileMetadataTask. Each path keeps the task in trackInfoTask and arms
			// the 20 second timeout.
			final AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					String streamUri = trackItem.uri;
					// A stream that failed before (its uri equals lastBadHtml) skips the network
					// and shows only the item's own title and description.
					if (isDifferentFromLastHtml(streamUri)) {
						pendingTrackInfoItem = trackItem;

						final Audio472679TrackListener trackListener = new Audio472679TrackListener(this, trackItem);
						StreamMetadataTask task = new StreamMetadataTask(
								new StreamMetadataTask.TrackListener() {
									@Override
									public void onTrackInfo(TrackMetadata trackInfo) {
										trackListener.onTrackInfo(trackInfo);
									}

									@Override
									public void onTrackError(String uri, int errorCode) {
										// The listener remembers a bad stream; the progress dialog gives way
										// to the failure toast, unless the screen cancelled the fetch itself.
										trackListener.onTrackError(uri, errorCode);
										prepareTrackInfoDialog();
										cancelInfoTimeout();
										if (errorCode != StreamMetadataTask.ERROR_CANCELLED) {
											handler.post(new Audio472679ErrorToast(Audio472679.this));
										}
									}
								});
						// Kept so cancelling dialog 3 or destroying the screen can stop the
						// request.
						trackInfoTask = task;
						task.execute(streamUri);
						startInfoTimeout();
					} else {
						// A known bad stream is not asked again: title and description only.
						handler.post(new Audio472679ShowInfoTask(this, trackItem));
					}
				} else {
					pendingTrackInfoItem = trackItem;

					// The callback may arrive off the looper thread, so the dialog work is posted
					// to the handler. The fetch state is cleared first so a save in the meantime
					// does not restart it.
					LocalFileMetadataListener listener = new LocalFileMetadataListener() {
						@Override
						public void onMetadataReady(final LocalTrackMetadata trackInfo) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										cancelInfoTimeout();
										// A non-empty tag title wins over the playlist title. A
										// null result keeps the playlist title and blanks album,
										// artist and year; shoutcast is always blank for a file.
										if (trackInfo != null) {
											trackTitle = trackInfo.title != null
													&& trackInfo.title.length() > 0 ? trackInfo.title
													: trackItem.title;
											trackAlbum = trackInfo.album;
											trackArtist = trackInfo.artist;
											trackYear = trackInfo.year;
										} else {
											trackTitle = trackItem.title;
											trackAlbum = "";
											trackArtist = "";
											trackYear = "";
										}
										trackShoutcast = "";
										trackDescription = trackItem.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(2);
									}
								});
							}
						}
					};

					// Assets are opened relative to the playlist folder. For example, folder
					// "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder
					// leaves the uri as it is.
					if (trackItem.isAsset()) {
						AssetFileMetadataTask task = new AssetFileMetadataTask(
								listener);
						trackInfoTask = task;
						try {
							String fullPath = trackItem.uri;
							if (playlist != null) {
								String folderPath = playlist.folder;
								if (folderPath != null && !"".equals(folderPath)) {
									fullPath = folderPath + "/" + fullPath;
								}
							}
							task.execute(getAssets().openFd(fullPath));
							startInfoTimeout();
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(
												Audio472679.this,
												getString(
														R.string.error_could_not_open_audio_asset,
														trackItem.uri),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// A remote file's tags come through the info callback.
						LocalFileMetadataTask task = new LocalFileMetadataTask(
								trackItem.isRemote() ? new Audio472679InfoCallback(this, trackItem) : listener);
						trackInfoTask = task;
						task.execute(trackItem.uri);
						startInfoTimeout();
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio472679.this,
									R.string.no_track_info_available,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem parent = menu.findItem(R.id.shuffle_mode);
		if (parent != null) {
			SubMenu submenu = parent.getSubMenu();
			if (submenu != null) {
				final PlaylistMode mode = getPlaylistMode();
				MenuItem item = submenu
						.findItem(mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		parent = menu.findItem(R.id.repeat_mode);
		if (parent != null) {
			SubMenu submenu = parent.getSubMenu();
			if (submenu != null) {
				int idRes = R.id.repeat_mode_off;
				final RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					idRes = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					idRes = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					idRes = R.id.repeat_mode_all;
					break;
				}

				final MenuItem item = submenu.findItem(idRes);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type parked by setAsSoundWithPermission; a grant sets that
	 * sound for the parked index. The parked pair is cleared afterwards in every case, granted or
	 * not, including codes that belong to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
											int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_REQUEST_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_REQUEST_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning to an expandable playlist: if the manager reports it EXPANDED it is expanded
	 * again; if SAVED it is reloaded with the 24 hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Audio472679_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000l);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate reads back. The scroll position is taken from the live scroll
	 * view while dialog 2 shows, so the restored dialog opens at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollViewer = trackInfoView.findViewById(R.id.scrollview);
				if (scrollViewer != null) {
					trackInfoScrollY = scrollViewer.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Rereads the playback type, binds both services once per start, registers the four local
	 * receivers and redraws the player. The first redraw usually runs before the player connection
	 * arrives, so it shows the stopped state until onServiceConnected redraws.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlaybackType(this);

		// BIND_AUTO_CREATE creates the service if it is not running. The play connection carries
		// player type 0 like the play intents.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;

			Intent startIntent = new Intent("com.dev.app.georg.alrassi.audio.action.START", null,
					Audio472679.this, AudioService.class);
			startIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.dev.app.georg.alrassi.AudioCache.action.START", null,
					Audio472679.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// LocalBroadcastManager delivers only broadcasts sent inside this app process.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.georg.alrassi.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.dev.app.georg.alrassi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.georg.alrassi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.georg.alrassi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.georg.alrassi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dev.app.georg.alrassi.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.georg.alrassi.Audio472679.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.dev.app.georg.alrassi.Audio472679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.dev.app.georg.alrassi.Audio472679.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.dev.app.georg.alrassi.Audio472679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.georg.alrassi.Audio472679.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.georg.alrassi.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		refreshPlayerUi();
	}

	/**
	 * Undoes onStart: it stops the blink and cache sync, saves an unsaved expandable playlist,
	 * unbinds both services, unregisters the receivers and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The blink starts again when the service connects on the next start.
		blinker.stop();

		if (playlistExpandable && !Audio472679_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever bindService was called, even if the connection never arrived; both
		// flags are reset so the next onStart binds again.
		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cleared so the next redraw looks the views up again; clearing seekBar also ends the
		// progressUpdater loop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background colour, so the control bar keeps its background; the colours are
		// reapplied either way.
		if (backgroundColor != -1) {
			// A real colour also tints the control bar so it matches the toolbar.
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the manager service to load the playlist JSON if it is no older than maxAge
	 * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent("com.dev.app.georg.alrassi.Audio472679.PlaylistManager.action.LOAD",
				null, this, Audio472679_PlaylistManager.class);
		i.putExtra(
				"com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME",
				"Audio472679_playlist.json");
		i.putExtra(
				"com.dev.app.georg.alrassi.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(i);
	}

	/**
	 * The playlist object is handed over through the manager's static current playlist before the
	 * service starts; the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.dev.app.georg.alrassi.Audio472679.PlaylistManager.action.SAVE",
				null, this, Audio472679_PlaylistManager.class);
		i.putExtra(
				"com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME",
				"Audio472679_playlist.json");
		Audio472679_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Seeds the manager with an empty playlist that has this screen's base name, modes and tag,
	 * then asks it to expand the resource arrays and save the result to the JSON file. The refresh
	 * progress runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.georg.alrassi.Audio472679.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio472679_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.baseName = "Audio472679/playlist_902618_532887_472679";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.tag = getClass().getName();
		Audio472679_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.dev.app.georg.alrassi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio472679_track_files);
		intent.putExtra(
				"com.dev.app.georg.alrassi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio472679_track_titles);
		intent.putExtra(
				"com.dev.app.georg.alrassi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio472679_track_descriptions);
		intent.putExtra(
				"com.dev.app.georg.alrassi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio472679_track_types);
		intent.putExtra(
				"com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME",
				"Audio472679_playlist.json");
		intent.putExtra(
				"com.dev.app.georg.alrassi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Updates the control bar from AudioService broadcasts. Every broadcast is dropped while the
	 * service plays some other playlist, so another screen's playback never shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.dev.app.georg.alrassi.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.dev.app.georg.alrassi.extra.STATE");
				intent.getIntExtra(
						"com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateString);
				switch (state) {
				// A new track is loading: show its title and the pause button, stop any blink and
				// reset the progress to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// The elapsed time label blinks while paused; Preparing, Playing and Stopped all
				// stop it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				case Stopped:
					// The seek bar may have been dropped in onStop, so it is looked up again
					// before resetting.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked after a stop unless it already reads no_track.
					if ((statusText != null)
							&& (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				// Redrawn after every state change because rows show each track's playing state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.georg.alrassi.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.dev.app.georg.alrassi.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.dev.app.georg.alrassi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. A real text that arrives while the service is
				// stopped and a title is showing clears the title, matching what the Stopped state
				// does.
				String text = intent
						.getStringExtra("com.dev.app.georg.alrassi.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.dev.app.georg.alrassi.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dev.app.georg.alrassi.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.dev.app.georg.alrassi.extra.ERROR_MESSAGE");
				// A service error message replaces the title.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's cache state changed: the rows show it again.
			RecyclerView.Adapter adapter = playlistView != null ? playlistView.getAdapter() : null;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	// Reconciles the cache states of the playlist's tracks; a new run replaces one still running.
	private void startCacheSync() {
		// Cancelling the old run lets its loop exit early, and a cancelled task skips its redraw
		// in onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// Set before execute because doInBackground reads the host's playlist and services.
		cacheSyncTask.host = this;
		cacheSyncTask.execute();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dev.app.georg.alrassi.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded playlist replaces the screen's
	 * playlist, takes the stored modes, is synced to the service and redrawn; a playlist that was
	 * not loaded triggers an expansion; only an expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dev.app.georg.alrassi.Audio472679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean changePlayingPlaylist = false;
				if (audioService != null) {
					// isSame starts true, so a service that holds no playlist is switched to the
					// loaded one as well.
					boolean isSame = true;

					Playlist audioServicePlaylist = audioService
							.getPlaylist();
					if (audioServicePlaylist != null) {
						isSame = audioServicePlaylist.isSamePlaylist(playlist);
					}

					if (isSame) {
						changePlayingPlaylist = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getPlaylistMode();

				Playlist p = Audio472679_PlaylistManager
						.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					// The stored preferences override whatever modes were in the loaded file.
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded copy is written back so the file reflects the applied modes.
					savePlaylist();

					if (changePlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					// If the service is paused on this list, the blink resumes for the new view
					// state.
					if ((audioService != null) && (isPlayingCurrentPlaylist())) {
						AudioService.PlaybackState state = audioService
								.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.dev.app.georg.alrassi.Audio472679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.dev.app.georg.alrassi.Audio472679.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as PLAYLIST_LOADED, except the manager has already saved the
				// expanded list and the player UI is not redrawn here.
				boolean changePlayingPlaylist = false;
				if (audioService != null) {
					boolean isSame = true;

					Playlist audioServicePlaylist = audioService
							.getPlaylist();
					if (audioServicePlaylist != null) {
						isSame = audioServicePlaylist.isSamePlaylist(playlist);
					}

					if (isSame) {
						changePlayingPlaylist = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getPlaylistMode();

				Playlist p = Audio472679_PlaylistManager
						.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (changePlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not the manager had a playlist, so the progress never stays on
				// after an expansion reply.
				stopRefreshAnimation();
			} else if ("com.dev.app.georg.alrassi.Audio472679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dev.app.georg.alrassi.Audio472679.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the
	// service's current track selected when the playlists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist no longer matches the screen's playlist but is the same
		// playlist as the new one, the service's current track is carried over. The stored index
		// is kept while it still points at the service's current item; otherwise that item is
		// looked up in the new list, first by equality and then by uri. For example, if a track
		// was inserted above a current item at index 4, the lookup returns 5.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist ps = audioService.getPlaylist();
			if (ps != null) {
				Playlist.sync();
				if (!ps.matches(playlist)) {
					if (!ps.isSamePlaylist(newPlaylist)) {
						// The service plays some other playlist, so it is left alone.
						return;
					}
					int index = ps.getCurrentTrackIndex();
					if ((index == -1)
							|| (!AudioItem.same(ps.getItem(index),
									audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentTrackIndex(index);
					}
				}

				// The new list takes the service's playback state so rows show the right marker.
				newPlaylist.playerState = audioService.getState();
			}
			// Unless returned early above, the service always receives the new list and restarts
			// its position at 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Runs off the UI thread over every track of the host's playlist, reconciling cache flags and
	 * states with the files on disk and with the service's playback. It returns whether anything
	 * changed so onPostExecute knows to redraw. The loop checks isCancelled on each step.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio472679 host;

		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean changed = false;

			if ((host.playlist != null)
					&& (host.audioCacheService != null)) {
				// Read once per run, so a storage change during the loop is seen on the next sync.
				final boolean storageAvailable = CacheSettings.isStorageAvailable();
				final boolean downloadAllowed = CacheSettings.isDownloadAllowed();

				if (host.audioService != null) {
					boolean isCurrentList = host.playlist
							.isSamePlaylist(host.audioService.getPlaylist());

					AudioItem current = null;
					// The service's current item counts only when it plays this list; otherwise an
					// empty item is compared instead.
					if (isCurrentList) {
						current = host.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}

					int trackCount = host.playlist.size();
					for (int i = 0; ((i < trackCount) && (!isCancelled())); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							final String path = item.uri;
							boolean isCurrentItem = item.isSameAs(current);
							if (host.audioCacheService.isInCache(path)) {
								CacheItem cachedItem = host.audioCacheService
										.getItem(path);
								// A track flagged downloaded whose file is missing, or whose
								// storage is not available, loses the flag.
								if (cachedItem.downloaded) {
									boolean fileExists = false;
									if (storageAvailable) {
										if (host.audioCacheService != null) {
											if ((cachedItem.fileName != null)
													&& (cachedItem.fileName.length() > 0)) {
												String location = host.audioCacheService
														.getFilePath(cachedItem.fileName);
												File f = new File(location);
												if (f.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (!fileExists) {
										host.audioCacheService.setItemFlag(path, false);
										changed = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (storageAvailable) {
										if (host.audioCacheService != null) {
											if ((cachedItem.fileName != null)
													&& (cachedItem.fileName.length() > 0)) {
												String location = host.audioCacheService
														.getFilePath(cachedItem.fileName);
												File f = new File(location);
												if (f.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (fileExists) {
										host.audioCacheService.setItemFlag(path, true);
									} else {
										host.audioCacheService.setItemState(path,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cachedItem.state;
								// When downloads are allowed, a queued remote non-live track
								// starts downloading here.
								if (downloadAllowed
										&& (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((item.isRemote())
											&& (!item.type.isLiveStream())) {
										host.audioCacheService
												.downloadFile(item.uri);
									}
								} else {
									// A track still marked playing or streaming that is not the
									// service's current track of this list is set to STOPPED.
									if ((cacheState == CacheItem.CacheState.PLAYING)
											|| (cacheState == CacheItem.CacheState.STREAMING)) {
										if ((!isCurrentList) || (!isCurrentItem)) {
											host.audioCacheService.setItemState(path,
													CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track's state mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused; a stopped service leaves it
							// unchanged.
							if (isCurrentList && isCurrentItem) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.audioCacheService.setItemState(path,
												CacheItem.CacheState.STREAMING);
									} else {
										host.audioCacheService.setItemState(path,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (host.audioService.isPaused()) {
									host.audioCacheService.setItemState(path,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the file checks run; playing states are left
					// as they are.
					int trackCount = host.playlist.size();
					for (int i = 0; ((i < trackCount) && (!isCancelled())); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							final String path = item.uri;
							if (host.audioCacheService.isInCache(path)) {
								CacheItem cachedItem = host.audioCacheService
										.getItem(path);
								if (cachedItem.downloaded) {
									boolean fileExists = false;
									if (storageAvailable) {
										if (host.audioCacheService != null) {
											if ((cachedItem.fileName != null)
													&& (cachedItem.fileName.length() > 0)) {
												String location = host.audioCacheService
														.getFilePath(cachedItem.fileName);
												File f = new File(location);
												if (f.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (!fileExists) {
										host.audioCacheService.setItemFlag(path, false);
										changed = true;
									}
								} else {
									if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (storageAvailable) {
											if (host.audioCacheService != null) {
												if ((cachedItem.fileName != null)
														&& (cachedItem.fileName.length() > 0)) {
													String location = host.audioCacheService
															.getFilePath(cachedItem.fileName);
													File f = new File(location);
													if (f.exists()) {
														fileExists = true;
													}
												}
											}
										}
										if (fileExists) {
											host.audioCacheService.setItemFlag(path,
													true);
										} else {
											host.audioCacheService.setItemState(path,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled run never redraws, because a newer sync has replaced it.
			if (!isCancelled()) {
				if ((changed) && (host.playlistView != null)) {
					RecyclerView.Adapter adapter = host.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * With -1, the active colour comes from the toolbar theme if one is set, and otherwise keeps
	 * its previous value. The inactive colour is derived from the theme or equals the active one.
	 * Play, pause, prev, next, title and times use the active colour; the shuffle and repeat
	 * indicators use the inactive one.
	 */
	private void applyToolbarColors(int vibrantColor) {
		if (vibrantColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				vibrantColor = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, themeResId));
				activeColor = vibrantColor;
			}
		} else {
			activeColor = vibrantColor;
		}

		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Parks the sound type and index, then asks for confirmation. OK opens the system
	 * write-settings screen for this package with WRITE_SETTINGS_REQUEST; cancel, negative or
	 * dismiss drop the parked request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionRequest = type;
		pendingTrackIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The "package:" scheme points the settings screen at this app's
							// entry.
							intent.setData(Uri.parse("package:"
									+ "com.dev.app.georg.alrassi"));
							startActivityForResult(intent,
									WRITE_SETTINGS_REQUEST);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Shows a message whose positive and negative buttons share one listener.
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener confirmationListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmationListener)
				.setNegativeButton(android.R.string.cancel, confirmationListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Parks the request, then checks storage permission. When it is missing, a rationale dialog or
	 * a direct prompt asks for it, with the sound type as request code, and
	 * onRequestPermissionsResult continues. When it is granted, the sound is set at once and the
	 * parked pair is cleared.
	 */
	private void setAsSoundWithPermission(int type, int index) {
		pendingPermissionRequest = type;
		pendingTrackIndex = index;
		if (ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio472679.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								Audio472679.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingPermissionRequest);
			}
		} else {
			switch (type) {
			case PERMISSION_REQUEST_RINGTONE:
				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_NOTIFICATION:
				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_ALARM:
				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage. A live stream cannot become a sound, and a ringtone cannot
	 * be set on a device without telephony. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the sound type; each refusal is a toast naming the kind.
	 */
	private void setRingtone(final int index, int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.dev.app.georg.alrassi.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.dev.app.georg.alrassi.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameResId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameResId);
	}

	/**
	 * Formats the item as title followed by the non-empty album, artist and year in parentheses,
	 * then the sharable uri. For example, title "Song", no album, artist "Band" and year "1999"
	 * give "Song (Band, 1999)". A null or empty title falls back to the uri alone.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			if (audioItem.title != null) {
				if (audioItem.title.length() > 0) {
					boolean parentheses = false;
					String title = audioItem.title;
					String album = audioItem.album;
					String artist = audioItem.artist;
					String year = audioItem.year;
					boolean haveAlbum = false;
					if (album != null && album.length() > 0) {
						haveAlbum = true;
					}
					boolean haveArtist = false;
					if (artist != null && artist.length() > 0) {
						haveArtist = true;
					}
					boolean haveYear = false;
					if (year != null && year.length() > 0) {
						haveYear = true;
					}
					if (haveAlbum || haveArtist || haveYear) {
						parentheses = true;
						text += title + " (";
						if (haveAlbum) {
							text += album;
							if (haveArtist) {
								text += ", " + artist;
							}
							if (haveYear) {
								text += ", " + year;
							}
						} else if (haveArtist) {
							text += artist;
							if (haveYear) {
								text += ", " + year;
							}
						} else if (haveYear) {
							text += year;
						}
					} else {
						text = title;
					}
					if (parentheses) {
						text += ")";
					}
					if (audioItem.hasSharableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else {
					if (audioItem.uri != null) {
						if (audioItem.uri.length() > 0) {
							text = audioItem.uri;
						}
					}
				}
			} else {
				if (audioItem.uri != null) {
					if (audioItem.uri.length() > 0) {
						text = audioItem.uri;
					}
				}
			}
		}
		// Empty when the item has neither title nor uri, so the callers fall back to the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/** Closes the progress dialog with the failure toast if no track info came in time. */
	private void startInfoTimeout() {
		// Any earlier timeout is removed first, so at most one is ever pending.
		cancelInfoTimeout();
		infoTimeout = new Audio472679ErrorToast(this);
		handler.postDelayed(infoTimeout, TRACK_INFO_TIMEOUT_MS);
	}

	/**
	 * Removes the pending timeout, if any, so it cannot fire after a result has been shown.
	 */
	void cancelInfoTimeout() {
		if (infoTimeout != null) {
			handler.removeCallbacks(infoTimeout);
			infoTimeout = null;
		}
	}

	/** Clears the fetch that is ending, so dialog 2 shows fresh info from its top. */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	void updateUi() {
		refreshPlayerUi();
	}

	/**
	 * A null uri counts as not different, so a live item without a uri goes to the path that shows
	 * only its title and description.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		if ((uri != null) && (!uri.equals(lastBadHtml))) {
			return true;
		}

		return false;
	}

	/**
	 * Shows live stream metadata. The fetch state is cleared at once and the dialog work is posted
	 * to the handler. It builds the shoutcast text from online status, current and limit
	 * listeners, peak, maximum and bitrate, and opens dialog 2 from its top.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					cancelInfoTimeout();

					String metaString = "";
					// The empty marker is compared by reference, so only that exact instance
					// counts as no data.
					if ((trackInfo != null)
							&& (trackInfo != TrackMetadata.empty())) {
						final String newline = System
								.getProperty("line.separator");
						String statusString;
						String listenersString;
						String titleString;

						// A non-empty song title is added under the playlist title after a blank
						// line.
						if (trackInfo.getSongTitle().length() > 0) {
							titleString = trackItem.title + newline
									+ newline + trackInfo.getSongTitle();
						} else {
							titleString = trackItem.title;
						}
						statusString = Audio472679.this
								.getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline);
						listenersString = Audio472679.this
								.getString(
										R.string.metadata_current_listeners,
										trackInfo.currentListeners,
										trackInfo.listenerLimit);
						metaString = statusString + newline
								+ listenersString;
						metaString += newline
								+ Audio472679.this
										.getString(
												R.string.metadata_peak_listeners,
												trackInfo.peakListeners);
						metaString += newline
								+ Audio472679.this
										.getString(
												R.string.metadata_max_listeners,
												trackInfo.maxListeners);
						metaString += newline
								+ Audio472679.this
										.getString(
												R.string.metadata_bitrate,
												trackInfo.bitrate);

						trackTitle = titleString;
					} else {
						trackTitle = trackItem.title;
					}
					trackAlbum = "";
					trackArtist = "";
					trackYear = "";

					trackShoutcast = metaString;
					trackDescription = trackItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isDifferentFromLastHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Selects the track in the playlist, reads it from the adapter and, when the service is known,
	 * hands it the playlist with position 0 and autoplay off before sending the play action for
	 * that index. Nothing is sent while audioService is null.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentTrackIndex(index);
		}
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra(
						"com.dev.app.georg.alrassi.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so the next title update looks the view up again.
				trackTitleView = null;
				// If the connection was lost, the same intent also rebinds; otherwise the UI is
				// redrawn right away.
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this list, play in every
	 * other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean playingThisList = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whatever its playback state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Without the menu item the request is remembered in progressWhenReady and started by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu build does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Stores the first fully visible row (0 when none is, since NO_POSITION is -1), plus the
	 * player state and current track, in the activity-private preferences. refreshPlaylistAdapter
	 * scrolls back to that row.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);

					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState
								.name());
						editor.putInt(CURRENT_TRACK,
								playlist.getCurrentTrackIndex());
					}
					// commit writes synchronously, so the values are on disk before the screen
					// pauses or the expansion starts.
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view is not found, so later checks still see the
		// intended text.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The same check that the menu and result handlers write out inline: canWrite from M on, and
	 * always true below M.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Defaults to true, so a missing TelephonyManager still allows the ringtone entry; only
	 * PHONE_TYPE_NONE turns it off.
	 */
	private boolean hasTelephony() {
		boolean telephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				telephony = false;
			}
		}
		return telephony;
	}

	/**
	 * Leaves the time label visible, whatever phase the blink ended on.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the seek bar again and, while the service plays this list, fills duration, position,
	 * title and total time and restarts the once-a-second updater. Otherwise everything resets to
	 * zero and no_track.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is refreshed only when none has been set or it reads no_track, so
					// an error message on screen is kept.
					if ((trackTitleView == null) || (statusText == null)
							|| (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeString;
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet; the bar shows 0 and the
					// label "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					duration = audioService.getDuration();
					if (duration != -1) {
						timeString = TimeFormat.format(duration);
					} else {
						timeString = "0:00";
					}
					setTotalTime(timeString);

					if (audioService.isPlaying()) {
						// Starts the loop in progressUpdater, which reposts itself every 1000 ms
						// while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service plays this list;
						// progress set in code does not.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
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
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or swaps in the new playlist, resyncs the cache states and
	 * scrolls back to the saved row. It then consumes a pending autoplay request.
	 */
	private void refreshPlaylistAdapter() {
		if ((playlistView == null)) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_audio472679));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				// Autoplay runs only if the service is stopped, or paused on another playlist, so
				// active playback is never interrupted. Either way the request is used up; for
				// example, AutoPlayTrack 2 while another list plays is dropped.
				if (autoPlayTrack >= 0) {
					boolean isCurrentPlaying = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if ((audioService.isStopped())
							|| ((audioService.isPaused()) && (!isCurrentPlaying))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else {
					if (autoPlayFirst) {
						boolean isCurrentPlaying = playlist
								.isSamePlaylist(audioService.getPlaylist());
						if ((audioService.isStopped())
								|| ((audioService.isPaused()) && (!isCurrentPlaying))) {
							playTrackAt(0);
						}
						autoPlayFirst = false;
					}
				}
			}
		}
	}

	/**
	 * On connect it redraws the player, resumes the blink if this list is paused, and settles
	 * which playlist object is shared. Then it runs any pending autoplay and redraws the mode
	 * indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist ps = audioService.getPlaylist();
					// A service with no playlist, or an empty one, takes this screen's list
					// without starting it.
					if ((ps == null) || (ps.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					} else {
						// For the same playlist the screen adopts the service's instance, so both
						// share one current index and state.
						boolean same = playlist.isSamePlaylist(ps);
						if (same) {
							playlist = ps;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								((PlaylistAdapter) adapter).setPlaylist(ps);
							}
						}
					}

					// Unlike refreshPlaylistAdapter, autoplay here does not check the service
					// state.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrackAt(0);
						autoPlayFirst = false;
					}
				}
			}
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Shuffle on is drawn in the active colour; sequential and any other mode use the shuffle icon
	 * in the inactive colour.
	 */
	private void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and any unknown mode are drawn in the inactive colour, ALL_TRACKS in the active colour
	 * with the plain icon, and ONE_TRACK with the repeat-one icon.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the screen's playlist and on the service's playlist, shuffling when SHUFFLE
	 * is chosen. The service's list is reshuffled only when isSameTrackList reports a different
	 * track list. The choice is stored for getPlaylistMode, and a toast is shown if text is given.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toast) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist ps = null;
		if (audioService != null) {
			ps = audioService.getPlaylist();
		}
		if (ps != null) {
			ps.playlistMode = playlistMode;
			if (playlistMode == PlaylistMode.SHUFFLE) {
				final boolean same = playlist != null ? ps.isSameTrackList(playlist) : false;
				if (!same) {
					ps.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * The service, the local playlist, the indicator and the stored preference all take the new
	 * mode; menu picks pass a null toast, so only button presses show one.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	/**
	 * Empty messages are skipped; the shared toast's text is replaced before it is shown again.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Moves the seek bar and time label once a second. It stops rescheduling when the service is
	 * not playing or when seekBar has been cleared in onStop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
