/*
 * Shows one audio playlist in a RecyclerView above a bar of player controls, drives playback
 * through a bound AudioService and handles track downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio472669_PlaylistManager. That manager hands the playlist over through a static slot
 * and answers with local broadcasts that PlaylistManagerReceiver handles. onStart binds both
 * services and registers the three receivers, and onStop undoes all of it, so code that touches
 * audioService or audioCacheService checks for null first. Playback state flows back through
 * AudioServiceReceiver and progressUpdater into the seekbar, times, title and play/pause buttons,
 * while PlaylistCacheTask brings each track's cache state up to date off the main thread.
 * Long-pressed rows offer setting a sound, sharing, a track-info dialog fed by background metadata
 * tasks, and download controls.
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
 * Activity class to represent playlists.
 *
 */

public class Audio472669 extends AndromoActivity implements
	View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/** SharedPreferences file name */
	private static final String PREFS_NAME = "com.dev.app.sample.player.AudioActivity";

	/** Static flag, always set */
	private static boolean initialized = true;

	/** The activity helper */
	private static AndromoActivity.ActivityHelper activityHelper =
		new AndromoActivity.ActivityHelper();

	/** Background color of the music controls */
	private int controlsBackgroundColor;

	/** Current status text */
	private String statusText;

	/** The audio service */
	private AudioService audioService;

	/** Receiver to manage audio items updates from the audio service */
	private AudioServiceReceiver audioServiceReceiver;

	/** Whether the cache service is bound */
	private boolean cacheBound;

	/** The cache service */
	private AudioCacheService audioCacheService;

	/** Receiver to manage setting ringtone */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Receiver to manage playlist updates */
	private PlaylistManagerReceiver playlistReceiver;

	/** Broadcast message manager */
	private LocalBroadcastManager broadcastManager;

	/** Cache task */
	private PlaylistCacheTask cacheTask;

	/** The view with the track info */
	private View trackInfoView;

	// Values shown in the track info dialog
	int trackInfoScrollY;
	/**
	 * Filled by showTrackInfo, saved to and restored from the instance bundle, and read by
	 * onPrepareDialog for dialog 2; a null or empty value hides that section's heading, divider
	 * and text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * The track whose info is being fetched. onContextItemSelected sets it before showDialog(3),
	 * and onPrepareDialog(3) reads it to start the fetch. showTrackInfo, resetTrackInfo or a
	 * cancel clears it. It is saved as "GettingTrackInfo", so a recreated screen knows a fetch was
	 * under way.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata task for pendingTrack; it is cancelled when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	HttpAsyncTask pendingTask;
	/**
	 * Stream uri that isDifferentFromLastHtml compares against, persisted under "LastBad7Html";
	 * volatile, so a write made on one thread is seen by reads on any other.
	 */
	volatile String lastBadHtml;

	/** Whether the playlist can be expanded */
	private boolean playlistExpandable;

	/** Whether the first track should be played automatically */
	private boolean autoPlayPending;

	/** Whether retaining the instance */
	private boolean retainingInstance;

	/** The recycler view */
	protected RecyclerView recyclerView;

	/** The layout manager for the recycler view */
	protected LinearLayoutManager layoutManager;

	/** The refresh menu item */
	private MenuItem refreshMenuItem;

	/** Whether the refresh animation must start once the refresh menu item is available */
	private boolean refreshAnimating;

	/** Whether the refresh action is needed */
	private boolean needRefreshAction;

	/** Whether track info is being shown */
	boolean showingTrackInfo;

	/** The playlist for display and playing purposes */
	private Playlist currentPlaylist;

	/** API to access the cache */
	private AudioCacheApi audioCacheApi;

	/** The seekbar */
	private SeekBar seekBar;

	/** The current time */
	private TextView currentTimeView;

	/** The total time */
	private TextView totalTimeView;

	/** The title view */
	private TextView titleView;

	/** The play button */
	private ImageButton playButton;

	/** The pause button*/
	private ImageButton pauseButton;

	/** Identifier used to build the default share text */
	int appTheme = -1;

	/** Code to request file save permission */
	private int permissionRequestCode = -1;

	/** Index of track for pending operations */
	private int pendingTrackIndex = -1;

	/** The download mode preference */
	private PlaybackType downloadMode = PlaybackType.STREAM;

	/** Toast reused to display short messages */
	private Toast toast = null;

	/** Value of the active color */
	private int activeColor = 0xdfffffff;

	/** Value of the inactive color */
	private int inactiveColor = 0xdfffffff;

	/** Whether the service is bound */
	private boolean serviceBound = false;

	/** Whether the service binding is in progress */
	private boolean serviceBinding = false;

	/** Whether setting ringtones is enabled */
	private boolean ringtoneEnabled = true;

	/** Whether notification is enabled */
	private boolean notificationEnabled = true;

	/** Whether setting alarms is enabled */
	private boolean alarmEnabled = true;

	/** Whether sharing items from the playlist is enabled */
	private boolean shareEnabled = true;

	/** Whether to show the <i>share</i> item as an action */
	private boolean shareAsAction = true;

	/** Whether the blinker is active */
	private boolean blinkOn = false;

	/** Handler for various purposes */
	private final Handler handler =
		new Handler();

	/** Current screen rotation */
	private int rotation = -1;

	/** Track index to play automatically */
	private int autoPlayTrack = -1;

	/** Connects the activity to the audio service */
	private ServiceConnection playbackConnection =
		new ServiceConnection(){

			/** Callback for service connection */
			@Override
			public final void onServiceConnected(ComponentName className,
										   IBinder service){
				// The binder is a ServiceBinder holding a reference to the service; the steps
				// below test audioService for null before using it.
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				serviceBound = true;
				// Controls are brought up to date from the service's state before the playlist
				// handover below, so the seekbar, times and buttons match whatever the service was
				// already doing.
				updatePlayerControls();
				// A paused service that holds this playlist is shown by a blinking current time.
				if((audioService != null) && isServicePlayingPlaylist()
				  && (audioService.getState() == AudioService.PlaybackState.Paused)){
					startBlinking();
				}

				/*
				 * Supply the playlist if the audio service does not already have one
				 */
				if(currentPlaylist != null && audioService != null){
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service holds a non-empty playlist that isSamePlaylist deems this
					// one, the activity adopts the service's instance and points the adapter at
					// it, so both share one current index and state. A different non-empty
					// playlist is left untouched. A null or empty one is replaced by the
					// activity's playlist. In every case autoplay in the service is turned off and
					// the start position reset to 0.
					if(servicePlaylist != null && servicePlaylist.size() != 0) {
						if(currentPlaylist.isSamePlaylist(servicePlaylist)){
							currentPlaylist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if(adapter != null){
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}

					/*
					 * Start playing the specified track, if any
					 */
					if(autoPlayTrack >= 0){
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if(autoPlayPending){
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
				// Indicators are refreshed from the stored modes, which getPlaylistMode and
				// getRepeatMode read from preferences before falling back to the playlist or
				// service.
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
			}

			/** Callback for service disconnection */
			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared; audioService keeps its reference until onDestroy nulls
				// it.
				serviceBound = false;
			}
		};

	/** Connects the activity to the audio cache service */
	private ServiceConnection cacheConnection =
		new ServiceConnection(){

			/** Callback for cache service connection */
			@Override
			public final void onServiceConnected(ComponentName className,
					IBinder service){
				audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheBound = true;
				// The cache service is told which files to use before syncCache starts the task
				// that reconciles the playlist's cache states, which needs the service to be
				// reachable.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Audio472669_cache.dat");
				syncCache();
			}

			/** Callback for cache service disconnection */
			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				// Dropping audioCacheApi together with the flag keeps nothing pointing at a cache
				// that is gone.
				audioCacheApi = null;
			}
		};

	/** Helper timer to make blinking indicators */
	private BlinkTimer blinkTimer =
		new BlinkTimer(
			new Runnable(){
				@Override
				public final void run(){
					// Each tick flips the current time's visibility. blinkOn starts false, so the
					// first tick hides the text and sets blinkOn, the second shows it, and so on.
					// The interval comes from BlinkTimer.
					if(currentTimeView != null){
						currentTimeView.setVisibility(
							blinkOn ? View.VISIBLE : View.INVISIBLE);
						blinkOn = !blinkOn;
					}
				}
			}
		);

	/** The Runnable to make play time update */
	private Runnable progressUpdater =
		new Runnable(){

		/** Recurrent run method */
		@Override
		public final void run(){
			// Reschedules itself every 1000 ms on the seekbar for as long as the service reports
			// playing. A stop or pause ends the chain, and updatePlayerControls posts it again.
			// Once onStop nulls seekBar, the run does nothing and the chain ends.
			if(audioService != null){
				if(seekBar != null){
					int position = audioService.getPosition();
					// A position of -1 means the service has none to report, so the time reads
					// "0:00".
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()){
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Creates an audio-item description.
	 *
	 * @param item
	 *     {@linkplain AudioItem	The audio item to define}.
	 *
	 * @return The description.
	 */
	private String describeTrack(AudioItem item){
		// Builds "title (artist, album, year)" with only the non-empty parts, then a space and the
		// uri if it is sharable. For example title "Song", no artist, album "A" and year "1999"
		// give "Song (A, 1999)". With no title the text is just the uri. A null item leaves text
		// "". The result is always passed through the listening_to format.
		String text = "";
		if(item != null){
			if((item.title != null) && (item.title.length() > 0)){
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) &&
					(artist.length() > 0);
				boolean hasAlbum = (album != null) &&
					(album.length() > 0);
				boolean hasYear = (year != null) &&
					(year.length() > 0);
				text = item.title;
				// The parentheses appear only when at least one of artist, album and year is
				// non-empty; their parts are joined with ", " in that fixed order.
				if(hasArtist || hasAlbum || hasYear){
					text += " (";
					if(hasArtist){
						text += artist;
						if(hasAlbum){
							text += ", " + album;
						}
						if(hasYear){
							text += ", " + year;
						}
					} else if(hasAlbum){
						text += album;
						if(hasYear){
							text += ", " + year;
						}
					} else{
						text += year;
					}
					text += ")";
				}
				if(item.hasSharableUri()){
					text += (text.length() > 0) ?
						(" " + item.uri) : item.uri;
				}
			} else{
				String link = item.uri;
				if(link != null){
					if(link.length() > 0){
						text = item.uri;
					}
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Requests the storage permission needed to set a track as a sound, or sets it
	 * right away if the permission is already granted.
	 *
	 * @param reqCode
	 *     Request code: 1 for ringtone, 2 for notification, 3 for alarm
	 *
	 * @param index
	 *     Index of the track
	 */
	private void requestStoragePermissionFor(int reqCode, int index){
		// Code and index are stored before anything else because the system prompt answers later
		// in onRequestPermissionsResult, which reads them back. The request code passed to the
		// system equals reqCode, so its switch maps 1, 2 and 3 back to the three sound types.
		permissionRequestCode = reqCode;
		pendingTrackIndex = index;
		if(ContextCompat.checkSelfPermission(this,
		  Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		  PackageManager.PERMISSION_GRANTED){
			// The rationale dialog comes first when the system says one is due; its OK button asks
			// for the permission with the stored code, while the other button or a cancel drops
			// the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				showPermissionRationale(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener(){
						@Override
						public final void onClick(DialogInterface dialog, int which){
							switch(which){
								case DialogInterface.BUTTON_POSITIVE:{
									ActivityCompat.requestPermissions(
										Audio472669.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:{
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
								default:{
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener(){
						@Override
						public final void onCancel(DialogInterface dialog){
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					reqCode);
			}
		} else{
			// With the permission already held the sound is set at once: 1 ringtone, 2
			// notification, 3 alarm. Any other code sets nothing, and the pending state is cleared
			// either way.
			switch(reqCode){
				case 0x01:{
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 0x02:{
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 0x03:{
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Loads the saved playlist from application cache.
	 *
	 */
	private void loadPlaylistFromCache(long maxAge){
		// The playlist manager service loads "Audio472669_playlist.json" if it is no older than
		// maxAge milliseconds. It answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
		// and the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
		Intent intent = new Intent(
			"com.dev.app.georg.alrassi.Audio472669.PlaylistManager.action.LOAD", null,
			this, Audio472669_PlaylistManager.class);
		intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME", "Audio472669_playlist.json");
		intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Shows the track's info.
	 *
	 * @param item
	 *     The track.
	 *
	 * @param info
	 *     {@linkplain TrackMetadata	Info to show}.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info){
		// The fetch is over, so its task and track are dropped before the dialog work is posted to
		// the handler, which was created on the activity's thread, so the dialogs are shown from
		// that thread.
		pendingTask = null;
		pendingTrack = null;
		if(handler != null){
			handler.post(
				new Runnable(){
					@Override
					public final void run(){
						// The "getting info" progress dialog 3 gives way to the info dialog 2,
						// whose contents onPrepareDialog copies from the fields set below.
						removeDialog(0x03);
						String status, separator = System.getProperty("line.separator");
						 // Main info
						if((info == null) || (info == TrackMetadata.empty())){
							trackInfoTitle = item.title;
							status = "";
						} else{
							// A non-empty song title is appended after two line separators. The
							// status block then gives one line each for online/offline state,
							// current listeners out of the limit, peak listeners, maximum
							// listeners and bitrate.
							trackInfoTitle = (info.getSongTitle().length() > 0) ?
									(item.title + separator + separator + info.getSongTitle()) : item.title;
							status = getString((info.streamStatus != 0) ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) + separator +
									getString(R.string.metadata_current_listeners,
											info.currentListeners, info.listenerLimit) + separator +
									getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
									getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
									getString(R.string.metadata_bitrate, info.bitrate);
						}
						trackInfoShoutcast = status;
						// Stream metadata carries no artist, album or year, so those sections are
						// cleared and hidden, and the dialog opens scrolled to the top.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(0x02);
						isDifferentFromLastHtml(item.uri);
					}
				}
			);
		}
	}

	/** Ends the info fetch: the task and its track are forgotten. */
	void resetTrackInfo(){
		pendingTask = null;
		pendingTrack = null;
	}

	/** The info views show the new values from their top. */
	void refreshTrackInfoViews(){
		trackInfoScrollY = 0;
	}

	/** Drops an info dialog left from an earlier track, so dialog 2 is built afresh. */
	void dismissTrackInfoDialog(){
		removeDialog(2);
	}

	/**
	 * Updates the shuffle indicator.
	 *
	 * @param mode
	 *     {@linkplain Playlist.PlaylistMode Playlist mode}.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode){
		// SHUFFLE keeps the current drawable and tints it with the active colour. SEQUENTIAL
		// resets the shuffle drawable with the inactive colour. Any other mode does the same as
		// SEQUENTIAL and returns early.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null){
			int color;
			switch(mode){
				case SEQUENTIAL:{
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE:{
					color = activeColor;
					break;
				}
				default:{
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Defines the playlist mode.
	 *
	 * @param mode
	 *     {@linkplain Playlist.PlaylistMode The desired mode}.
	 *
	 * @param msg
	 *     A message to display (null or empty will cause no message to be shown).
	 *
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String msg){
		// The mode goes to both the activity's playlist and the service's. The service's copy is
		// only reshuffled when its track list differs from the activity's, so a list that matches
		// the one just shuffled is not shuffled a second time.
		if(currentPlaylist != null){
			currentPlaylist.playlistMode = mode;
			if(mode == Playlist.PlaylistMode.SHUFFLE){
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ?
			audioService.getPlaylist() : null;
		if(servicePlaylist != null){
			servicePlaylist.playlistMode = mode;
			if(mode == Playlist.PlaylistMode.SHUFFLE){
				if((currentPlaylist == null) || !servicePlaylist.isSameTrackList(currentPlaylist)){
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// The mode's enum name is stored under "PLAYLIST_MODE" with commit, which writes
		// synchronously, so getPlaylistMode returns the new value on its next call.
		SharedPreferences prefs = getPrefs();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if((msg != null) && (msg.length() > 0)){
			showToast(msg);
		}
	}

	/**
	 * Updates the repeat indicator.
	 *
	 * @param mode
	 *     {@linkplain Playlist.RepeatMode Repeat mode}.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode){
		// OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon
		// and ALL_TRACKS the plain icon, both in the active colour. Any other mode gets the plain
		// icon in the inactive colour and returns early.
		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if(icon != null){
			int color;
			switch(mode){
				case OFF:{
					icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK:{
					icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS:{
					icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(
						ThemeUtils.getAttrColor(Audio472669.this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default:{
					icon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param mode
	 *     {@linkplain Playlist.RepeatMode Requested mode}.
	 *
	 * @param msg
	 *     Toast message to show
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg){
		// The mode is pushed to the service and to the activity's playlist, then stored under
		// "REPEAT_MODE" so it outlives both.
		if(audioService != null){
			audioService.setRepeatMode(mode);
		}
		if(currentPlaylist != null){
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if((msg != null) && (msg.length() > 0)){
			showToast(msg);
		}
	}

	/**
	 * Shows a permission rationale dialog.
	 *
	 * @param text
	 *     Text for the dialog.
	 *
	 * @param ocl
	 *     Click listener for the dialog.
	 *
	 * @param occl
	 *     Cancel listener for the dialog.
	 */
	private void showPermissionRationale(String text,
			DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener occl){
		// Both buttons share one click listener, which tells them apart by the button code; a back
		// press or outside touch goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, ocl)
			.setNegativeButton(android.R.string.cancel, ocl).setOnCancelListener(occl).create().show();
	}

	/**
	 * Sets the appearance of play and pause buttons so that only one of them
	 * is visible at a given time.
	 *
	 * @param playing
	 *     Whether the service is playing
	 *
	 */
	private void updatePlayPauseButtons(boolean playing){

		/*
		 * Only show pause button if the service is indeed active AND playing this
		 * playlist
		 */
		playing = playing && isServicePlayingPlaylist();

		/*
		 * Set play button visibility
		 */
		if(playButton == null) {
			// Looked up lazily and kept; onStop does not clear these two buttons, unlike seekBar
			// and titleView.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null){
			if(playing){
				playButton.setVisibility(View.GONE);
			} else{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		/*
		 * Set pause button visibility
		 */
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null){
			if(playing){
				pauseButton.setVisibility(View.VISIBLE);
			} else{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the cached file with the given name exists.
	 *
	 * @param fileName
	 *     Name of the cached file
	 *
	 * @return true if the cache service is available and the file exists
	 */
	private boolean isCacheFilePresent(String fileName){
		// False when the cache service is unbound or the name is null or empty; otherwise the file
		// is looked up on disk at the path the cache service gives. It is called from
		// PlaylistCacheTask's background thread.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Helper method to compare a stream uri to the last one known to be bad
	 *
	 * @param uri
	 *     stream uri to compare
	 *
	 * @return true if uri is not null and doesn't match the last bad uri, false otherwise
	 */
	private boolean isDifferentFromLastHtml(String uri){
		// A null uri counts as matching, so no fetch starts for a track without a uri.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	/**
	 * Requests the app's special WRITE_SETTINGS permission
	 *
	 */
	private void requestWriteSettingsFor(int reqCode, int index){
		// Opens the system screen where the user lets this package modify settings, with request
		// code 0x32. onActivityResult rechecks the grant and continues with the storage permission
		// using the code and index stored here.
		permissionRequestCode = reqCode;
		pendingTrackIndex = index;
		showPermissionRationale(
			getString(R.string.write_settings_permission_request),

			// Click listener
			new DialogInterface.OnClickListener(){
				@Override
				public final void onClick(DialogInterface dialog, int which){
					switch(which){
						case DialogInterface.BUTTON_POSITIVE:{
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse(
								"package:" + getPackageName()));
							startActivityForResult(intent,
								0x32);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						default:{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},

			// Cancel listener
			new DialogInterface.OnCancelListener(){
				@Override
				public final void onCancel(DialogInterface dialog){
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * when the service already plays the same playlist.
	 *
	 * @param playlist
	 *     The playlist
	 */
	private void syncServicePlaylist(Playlist playlist){
		// Without a service or playlist nothing happens. If the service holds a playlist that
		// neither matches the current one nor isSamePlaylist the given one, the handover is
		// skipped. Otherwise the given playlist takes the service's current track and player
		// state, and replaces the service's playlist with start position 0.
		if(audioService != null && playlist != null){
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null){
				Playlist.sync();
				if(!servicePlaylist.matches(currentPlaylist)){
					if(!servicePlaylist.isSamePlaylist(playlist)){
						return;
					}
					// The service list's own index is kept when its item is the one the service is
					// playing. Otherwise the playing item is searched for in the new playlist,
					// first by item and then by uri. When nothing is found the index is -1 and the
					// new playlist keeps its own current track.
					int index = servicePlaylist.getCurrentTrackIndex();
					if(index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())){
						AudioItem activeItem = audioService.getCurrentItem();
						if(activeItem != null){
							index = playlist.indexOf(activeItem);
							if(index == -1){
								index = playlist.indexOfUri(activeItem.uri);
							}
						} else{
							index = -1;
						}
					}
					if(playlist.isValidIndex(index)){
						playlist.setCurrentTrackIndex(index);
					}
				}
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Helper method to display a short message to the user
	 *
	 * @param msg
	 *     The message to display (if null or empty, nothing is displayed)
	 *
	 */
	private void showToast(String msg){
		// One Toast is created lazily and reused, so each new message replaces its text rather
		// than queuing another toast; null or empty messages show nothing.
		if((msg != null) && (msg.length() > 0)) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Sets the color filter for the player controls.
	 *
	 */
	private void applyThemeColors(int color){

		/*
		 * Determine active and inactive colors
		 */
		if(color == -1){
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0){
				activeColor =
					ThemeUtils.getActiveColor(
						ThemeUtils.resolveTheme(this, toolbarThemeId));
			}
		} else{
			activeColor = color;
		}
		// The inactive colour defaults to the active one and is derived from the toolbar theme
		// only when that theme is set.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0){
			inactiveColor =
				ThemeUtils.getInactiveColor(
					ThemeUtils.resolveTheme(this, toolbarThemeId), activeColor);
		}

		/*
		 * Player controls
		 */
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null){
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null){
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if(title != null){
			title.setTextColor(activeColor);
		}
		TextView current = (TextView)findViewById(R.id.time_current);
		if(current != null){
			current.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if(prev != null){
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if(next != null){
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive colour; updateShuffleIndicator and
		// updateRepeatIndicator later recolour them by mode.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffle != null){
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeat != null){
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView)findViewById(R.id.time_total);
		if(total != null){
			total.setTextColor(activeColor);
		}
	}

	/**
	 * Sets a track as ringtone.
	 *
	 * @param index
	 *     Index of the track to set
	 *
	 * @param type
	 * {@linkplain RingtoneManager Sound type}.
	 *
	 */
	private void setRingtone(int index, int type){

		/*
		 * Verify if an external storage device (such as an SD card) is available
		 */
		if("mounted".equals(Environment.getExternalStorageState())){
			if(currentPlaylist != null){
				AudioItem item = currentPlaylist.isValidIndex(index) ?
					currentPlaylist.getItem(index) : null;
				if(item != null){

					/*
					 * Live streams can't be set as sounds
					 */
					if(item.type.isLiveStream()){
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
							Toast.LENGTH_LONG).
							show();
					} else{
						/*
						 * Ringtones need a phone service
						 */
						if(!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)){
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).
								show();
						} else{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dev.app.georg.alrassi.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dev.app.georg.alrassi.SetRingtoneService.AUDIO_FOLDER",
									currentPlaylist.folder);
							intent.putExtra("com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).
						show();
				}
			} else{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).
					show();
			}
		} else{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).
				show();
		}

	}

	/**
	 * Shows the total time of the current track.
	 *
	 * @param text
	 *     The time text.
	 */
	private void setTotalTime(String text){
		// Looked up once and kept; the view stays cached across onStop.
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null){
			totalTimeView.setText(text);
		}
	}

	/**
	 * Issues a play command for the track at specified index.
	 *
	 * @param index
	 *     Track index
	 *
	 */
	private void playTrackAt(int index){
		// The activity's playlist moves to the index even when nothing can be played yet. Playing
		// needs the adapter's item and a connected service.
		if(currentPlaylist != null){
			currentPlaylist.setCurrentTrackIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ?
			(AudioItem)adapter.getItem(index) : null;
		if((item != null) && (audioService != null)){
			// The service gets this playlist with start position 0 and autoplay off, and the play
			// intent names the track index.
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// Prepare intent service action
			Intent intent = new Intent(
				audioService.getPlayAction(), null, this,
				audioService.getClass());

			// Starts the AudioService so that it preserves playback across activities
			intent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX", index);
			// Started as well as bound, so playback goes on after this activity unbinds in onStop.
			startService(intent);
			// Forces setTrackTitle to look the title view up again.
			titleView = null;
			// If the service has not connected, binding now delivers it to onServiceConnected; if
			// it is bound, the controls are refreshed at once.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent,
					playbackConnection, Context.BIND_AUTO_CREATE);
			} else{
				updatePlayerControls();
			}
		}
	}

	/**
	 * Shows the current playing time.
	 *
	 * @param text
	 *     The time text.
	 */
	private void setCurrentTime(String text){
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null){
			currentTimeView.setText(text);
		}
	}

	/**
	 * Produces a name for analytics events.
	 *
	 * @return The event name
	 */
	private static String getEventName(){
		// Always returns "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Returns the name of the specified sound type.
	 *
	 * @param type
	 * {@linkplain RingtoneManager Sound type}.
	 *
	 * @return The sound-type name.
	 */
	private String getSoundTypeName(int type){

		/*
		 * Determine sound type's name
		 */
		int resId;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException, and setRingtone only passes those three.
		switch(type){
			case RingtoneManager.TYPE_RINGTONE:{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:{
				resId = R.string.alarm_sound;
				break;
			}
			default:{
				throw new IllegalArgumentException(
					"Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	/**
	 * Shows the status text of the player.
	 *
	 * @param title
	 *     The text to show.
	 */
	private void setTrackTitle(String title) {
		// statusText is stored even when no view exists yet, because it is saved in the bundle and
		// compared against the no_track string elsewhere.
		statusText = title;
		if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
		if(titleView != null){
			titleView.setText(title);
		}
	}

	/**
	 * Requests the current playlist to be expanded.
	 *
	 */
	private void expandPlaylist(){
		// The expand request uses the application context.
		Intent intent = new Intent(
			"com.dev.app.georg.alrassi.Audio472669.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio472669_PlaylistManager.class);
		// The manager's current playlist is first set to an empty playlist with this base name and
		// the stored modes. The service then receives the resource array ids of files, titles,
		// descriptions and types, the file to save to, and a flag to save after expanding. Its
		// answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the refresh
		// animation started here.
		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(
				this);
		builder.baseName = "Audio472669/playlist_902618_532887_472669";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.tag = getClass().getName();
        Audio472669_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio472669_track_files);
		intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio472669_track_titles);
		intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio472669_track_descriptions);
		intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio472669_track_types);
		intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME",
			"Audio472669_playlist.json");
		intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Refreshes the adapter currently managing the recycler view's content.
	 *
	 */
	private void refreshAdapter(){
		// The adapter is created once, with this activity as context, click listener and
		// context-menu listener; later calls only swap its playlist.
		if(recyclerView == null){
			return;
		}
		if(recyclerView.getAdapter() == null){
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this,
				currentPlaylist, R.layout.audio_list_row_audio472669));
		} else{
			PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null){
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// The scroll position comes from the activity's own preferences under "listIndex", written
		// by saveListState, not from the PREFS_NAME file.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null){
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null){
				layoutManager.scrollToPosition(index);
			}
		}
		// Autoplay only starts when the service is stopped, or paused on a different playlist, so
		// music already playing is not interrupted. autoPlayTrack is consumed whether or not it
		// played.
		if((currentPlaylist != null) && (audioService != null)){
			if(autoPlayTrack >= 0){
				boolean samePlaylist = currentPlaylist.
					isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() ||
				  (audioService.isPaused() && !samePlaylist)){
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else{
				// Without a requested track, the first track plays only if autoPlayPending is set;
				// otherwise the method returns and leaves the flag as it is.
				if(!autoPlayPending){
					return;
				}
				boolean samePlaylist = currentPlaylist.
					isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() ||
				  (audioService.isPaused() && !samePlaylist)){
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Helper method that extracts the preferences file for this app
	 *
	 * @return A reference to the app's shared preferences
	 */
	private SharedPreferences getPrefs(){
		// The shared file that holds the PLAYLIST_MODE and REPEAT_MODE names.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Returns the stored repeat mode, falling back to the playlist's or the service's.
	 *
	 * @return The repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode(){
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if(prefs != null){
			// The stored name defaults to OFF; valueOf throws IllegalArgumentException if the
			// stored text is not a RepeatMode constant.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else{
			mode = null;
		}
		// The fallback chain of playlist, then service, then OFF applies only when preferences are
		// unavailable.
		if(mode == null){
			if(currentPlaylist != null){
				return currentPlaylist.repeatMode;
			}
			if(audioService != null){
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Returns the stored playlist mode, falling back to the playlist's or the service's.
	 *
	 * @return The playlist mode
	 */
	private Playlist.PlaylistMode getPlaylistMode(){
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistMode mode;
		if(prefs != null){
			// The stored name defaults to SEQUENTIAL; valueOf throws IllegalArgumentException if
			// the stored text is not a PlaylistMode constant.
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		} else{
			mode = null;
		}
		if(mode == null){
			if(currentPlaylist != null){
				return currentPlaylist.playlistMode;
			}
			if(audioService != null){
				return audioService.getPlaylistMode();
			}
			mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the list position and the player state.
	 *
	 */
	private void saveListState(){
		// Stores the first fully visible row, plus the playlist's player state and current track
		// index when a playlist exists. It runs in onPause and before a manual refresh, so
		// refreshAdapter can scroll back.
		if(layoutManager != null){
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION when no row is fully visible, stored as 0.
			if(position == RecyclerView.NO_POSITION){
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null){
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null){
					editor.putInt("listIndex", position);
					if(currentPlaylist != null){
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentTrackIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * @return true if the audio service is playing this activity's playlist
	 */
	private boolean isServicePlayingPlaylist(){
		// True whenever the service holds a playlist that isSamePlaylist deems this one, whether
		// it is playing, paused or stopped.
		return (audioService != null) && (currentPlaylist != null)
			&& currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * @return true if the app may modify system settings
	 */
	private boolean canWriteSettings(){
		// Before API 23 there is no runtime check for modifying system settings, so the answer is
		// true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * @return true if the device has a phone service (or it can't be determined)
	 */
	private boolean hasPhoneService(){
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, so ringtone options are only
		// withheld when the phone type is known to be NONE.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Starts the refresh animation, or defers it until the menu item exists.
	 *
	 */
	private void startRefreshAnimation(){
		boolean pending;
		// Expanding the refresh item's action view starts the animation. If the menu has not been
		// created yet, refreshAnimating stays true and onCreateOptionsMenu starts it once the item
		// exists; the flag is also saved in the bundle.
		if(refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else{
			pending = true;
		}
		refreshAnimating = pending;
	}

	/**
	 * Resets the seekbar and the current time.
	 *
	 */
	private void resetProgress(){
		// The seekbar is looked up again if onStop dropped it.
		if(seekBar == null){
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null){
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Stops the refresh animation.
	 *
	 */
	private void stopRefreshAnimation(){
		// Clearing refreshAnimating keeps a later menu creation from restarting the animation.
		if(refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Updates seekbar, times, title and buttons from the audio service's state.
	 *
	 */
	private void updatePlayerControls(){
		// The seekbar is looked up on every call because onStop drops the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null){
			// Controls are live only while the service holds this playlist; otherwise the bar is
			// disabled and reset to "no track".
			if(audioService != null && isServicePlayingPlaylist()){
				seekBar.setEnabled(true);
				if(audioService.isPrepared()){
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text is used only when no title is shown yet or it
					// reads "no track", so a title set by a broadcast is not overwritten.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))){
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String time;
					if(position != -1){
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and is shown as "0:00".
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if(audioService.isPlaying()){
						// Starts the once-a-second progress updates, which end by themselves when
						// playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else{
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service still holds this playlist; the
				// time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser){
						if(fromUser && audioService != null){
							if(isServicePlayingPlaylist()){
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar){}

					@Override
					public final void onStopTrackingTouch(SeekBar bar){}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Also stops any blinking and refreshes the rows so no row still appears as the active
			// track.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Brings the cache states of the playlist's tracks up to date, once the cache service is bound. */
	private void syncCache(){
		// Needs the cache service to be bound. A task still running is cancelled before a new one
		// starts, so only the newest pass reports changes.
		if(audioCacheService != null){
			if(cacheTask != null){
				cacheTask.cancel(true);
			}
			cacheTask = new PlaylistCacheTask();
			cacheTask.execute();
		}
	}

	/**
	 * Requests the current playlist to be saved.
	 *
	 */
	private void savePlaylist(){
		// The manager takes the playlist through its static slot before the SAVE request starts;
		// the PLAYLIST_SAVED answer is not acted on.
		Intent intent = new Intent(
			"com.dev.app.georg.alrassi.Audio472669.PlaylistManager.action.SAVE", null,
			this, Audio472669_PlaylistManager.class);
		intent.putExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.FILENAME", "Audio472669_playlist.json");
		Audio472669_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Starts blinking the current time.
	 *
	 */
	private void startBlinking(){
		// Started when the service pauses this playlist; stopped when it prepares, plays or stops.
		if(blinkTimer != null){
			blinkTimer.start();
		}
	}

	/**
	 * Stops blinking the current time and leaves it visible.
	 *
	 */
	private void stopBlinking(){
		// The time is left visible, whatever phase the blink was in.
		if(blinkTimer != null && currentTimeView != null){
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int index){
		// Negative indexes, such as a row without an adapter position, are ignored.
		if(index < 0){
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index){
		// Each entry's group id names the action and its item id carries the track index;
		// onContextItemSelected decodes both. Nothing is added for an invalid index.
		if(currentPlaylist != null && currentPlaylist.isValidIndex(index)){
			AudioItem item = currentPlaylist.getItem(index);
			if(item != null){
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only when enabled and the device has telephony.
			if(ringtoneEnabled && hasPhoneService()){
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled){
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled){
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled){
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// A remote file, not a live stream, is offered to the download cache as its state allows.
			if(item != null && item.isRemote() && !item.type.isLiveStream() && audioCacheService != null){
				CacheItem cacheItem = audioCacheService.getItem(item.uri);
				// A downloaded file offers play, or resume (group 15) when its state is PAUSED,
				// plus pause, stop, rewind and delete. A queued or downloading file offers only
				// stop download. Any other state offers download-and-play and download.
				if(cacheItem.downloaded){
					boolean paused = cacheItem.state == CacheItem.CacheState.PAUSED;
					menu.add(paused ? 15 : 14, index, 0, paused ? R.string.Audio472669_resume : R.string.Audio472669_play);
					menu.add(16, index, 0, R.string.Audio472669_pause);
					menu.add(17, index, 0, R.string.Audio472669_stop);
					menu.add(18, index, 0, R.string.Audio472669_rewind);
					menu.add(19, index, 0, R.string.Audio472669_delete);
				} else if(cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING){
					menu.add(13, index, 0, R.string.Audio472669_stop_download);
				} else{
					menu.add(11, index, 0, R.string.Audio472669_download_and_play);
					menu.add(12, index, 0, R.string.Audio472669_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics(){
		// Also used for the toolbar title in onCreate.
		return getString(R.string.Audio472669_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics(){
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	@Override
	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity(){
		return false;
	}

	@Override
	protected boolean isParentReachable(){
		// Delegates to the shared static helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled(){
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// 0x32 is the code from requestWriteSettingsFor. The result code is not used: the grant is
		// checked again through canWriteSettings. On success the stored code and index continue to
		// the storage permission; otherwise they are cleared.
		if(requestCode == 0x32){
			if(canWriteSettings()){
				if(permissionRequestCode != -1 && pendingTrackIndex != -1){
					requestStoragePermissionFor(permissionRequestCode, pendingTrackIndex);
				}
			} else{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	public void onClick(View view){
		// Play, pause and stop are sent to the service only while it is bound. Without it those
		// clicks do nothing.
		if(view != null){
			int id = view.getId();
			if(id == R.id.play){
				if(audioService != null){
					// Play hands this playlist to the service and starts its current track, or
					// track 0 when there is no playlist.
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX",
						currentPlaylist != null ? currentPlaylist.getCurrentTrackIndex() : 0);
					intent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if(id == R.id.pause){
				if(audioService != null){
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if(id == R.id.stop){
				if(audioService != null){
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else{
				if(id == R.id.prev){
					// Previous and next go to the service while it holds this playlist. Otherwise
					// only the activity's playlist index moves and the rows are redrawn.
					if(isServicePlayingPlaylist()){
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						return;
					}
					if(currentPlaylist != null){
						currentPlaylist.movePrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if(id == R.id.next){
					if(isServicePlayingPlaylist()){
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if(currentPlaylist != null){
						currentPlaylist.moveNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if(id == R.id.indicator_shuffle){
					// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
					if(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL){
						setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				if(id == R.id.indicator_repeat){
					// Each click moves the repeat mode one step around the cycle OFF, ONE_TRACK,
					// ALL_TRACKS and back to OFF.
					switch(getRepeatMode()){
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							return;
						default:
							return;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){
		int itemId = item.getItemId();
		// Items with id -1 carry no track index and go to the superclass.
		if(itemId == -1){
			return super.onContextItemSelected(item);
		}
		// Group ids match those set in onCreateItemContextMenu, and the item id is the track
		// index: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
		int groupId = item.getGroupId();
		// Showing dialog 3 triggers onPrepareDialog, which starts the metadata fetch for
		// pendingTrack.
		if(groupId == 6){
			if(currentPlaylist != null){
				AudioItem track = currentPlaylist.getItem(itemId);
				if(track != null){
					track.type.isLiveStream();
					pendingTrack = track;
					showDialog(3);
				}
			}
			return true;
		}
		switch(groupId){
			case 1:
				if(ringtoneEnabled){
					// On API 23 and up without the settings grant, the chain runs
					// requestWriteSettingsFor, then onActivityResult, requestStoragePermissionFor,
					// onRequestPermissionsResult and finally setRingtone.
					if(canWriteSettings()){
						requestStoragePermissionFor(1, itemId);
						return true;
					}
					requestWriteSettingsFor(1, itemId);
					return true;
				}
				break;
			case 2:
				if(notificationEnabled){
					if(canWriteSettings()){
						requestStoragePermissionFor(2, itemId);
						return true;
					}
					requestWriteSettingsFor(2, itemId);
					return true;
				}
				break;
			case 3:
				if(alarmEnabled){
					if(canWriteSettings()){
						requestStoragePermissionFor(3, itemId);
						return true;
					}
					requestWriteSettingsFor(3, itemId);
					return true;
				}
				break;
			case 4:
				if(shareEnabled){
					// The share text comes from describeTrack, with the app name in the
					// listening_to format as the fallback for empty text.
					Intent intent = null;
					if(currentPlaylist != null){
						AudioItem track = currentPlaylist.getItem(itemId);
						if(track != null){
							String text = describeTrack(track);
							String shareText = text.length() == 0
								? getString(R.string.listening_to, AppUtils.getAppName(this, appTheme)) : text;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null){
						startActivity(intent);
						return true;
					}
				}
				break;
			case 11:
				if(currentPlaylist != null){
					AudioItem track = currentPlaylist.getItem(itemId);
					if(track != null && track.isRemote() && !track.type.isLiveStream()){
						// A PLAY PendingIntent for AudioService is built with the index, the
						// playlist id, the manager's action prefix, the title and a PendingIntent
						// that reloads the playlist file, so playback can start when the download
						// completes. Distinct request codes keep each PendingIntent from matching
						// an earlier one, which with flags 0 would be returned with its old
						// extras.
						int requestCode = NotificationIds.next();
						Playlist playlist = currentPlaylist;
						String title = track.title;
						Intent playIntent = new Intent("com.dev.app.georg.alrassi.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.dev.app.georg.alrassi.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
						if(playlist != null){
							playIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYLIST_MANAGER_PREFIX",
							Audio472669_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()){
							playIntent.putExtra("com.dev.app.georg.alrassi.extra.TITLE", title);
						}
						Intent loadIntent = Audio472669_PlaylistManager.createLoadIntent(this,
							"Audio472669_playlist.json");
						playIntent.putExtra("com.dev.app.georg.alrassi.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(pendingPlay != null){
							// The bound cache service downloads directly; otherwise a DOWNLOAD
							// intent carries the uri, autoplay and the play PendingIntent.
							if(audioCacheService != null){
								audioCacheService.download(track.uri, false, true, pendingPlay);
							} else{
								Intent downloadIntent = new Intent("com.dev.app.georg.alrassi.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Same download path as group 11, but without playback afterwards.
			case 12:
				if(currentPlaylist != null){
					AudioItem track = currentPlaylist.getItem(itemId);
					if(track != null && track.isRemote() && !track.type.isLiveStream()){
						if(audioCacheService != null){
							audioCacheService.downloadFile(track.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.dev.app.georg.alrassi.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				if(currentPlaylist != null && audioCacheService != null){
					AudioItem track = currentPlaylist.getItem(itemId);
					if(track != null){
						audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			case 14:
			// Play and resume of a cached track both go through playTrackAt.
			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track.
				if(audioService != null && currentPlaylist != null
				  && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(itemId)){
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if(audioService != null && currentPlaylist != null
				  && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(itemId)){
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				// Rewind seeks the service to 0 when the row is its current track, and in either
				// case resets the cache's saved position for the track's uri. The rows are then
				// redrawn.
				if(audioService != null && currentPlaylist != null){
					boolean changed = false;
					if(currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(itemId)){
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(audioCacheService != null){
							audioCacheService.setPosition(currentPlaylist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if(audioCacheService != null){
						audioCacheService.setPosition(currentPlaylist.getItemUri(itemId), 0);
						changed = true;
					}
					if(changed){
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null){
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if(currentPlaylist != null){
					AudioItem track = currentPlaylist.getItem(itemId);
					if(track != null){
						if(audioCacheService != null){
							audioCacheService.deleteCachedFile(track.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.dev.app.georg.alrassi.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", track.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Groups whose conditions fail still consume the selection here.
		return true;
	}

	@Override
	public void onCreate(Bundle bundle){
		// The music controls layout is inflated into its stub, and every control that exists gets
		// this activity as click listener.
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio472669_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null){
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so no empty space remains.
			if(stub.inflate() == null){
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null){
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null){
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null){
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null){
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null){
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain the recycler; fixed size tells it that item changes don't alter
		// its own size.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appTheme == -1){
			appTheme = AppUtils.getAudioThemeId(this);
		}
		boolean restoringTrackInfo;
		// Restoring from a bundle brings back the track-info dialog state, the last bad stream,
		// the status text and the refresh flags. A pending fetch also counts as restoring track
		// info.
		if(bundle != null){
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if(pendingTrack != null){
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null){
				setTrackTitle(statusText);
			}
			refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else{
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if(intent != null && bundle == null){
			// -1 when the intent names no track. onServiceConnected or refreshAdapter consume it. A
			// recreated screen doesn't read it again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager holds no playlist, an expandable one is loaded from the saved file,
		// with the refresh action shown. A fixed one is built now from the four resource arrays
		// and shown at once.
		if(!Audio472669_PlaylistManager.hasPlaylist(this)){
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio472669_track_types,
				R.array.Audio472669_track_files);
			if(playlistExpandable){
				needRefreshAction = true;
				// The maximum age is 86400000 ms (24 hours) normally, and 0 when the track-info
				// dialog is shown or being restored.
				loadPlaylistFromCache(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.baseName = "Audio472669/playlist_902618_532887_472669";
				Playlist.PlaylistBuilder filledBuilder = builder.addTracks(this, R.array.Audio472669_track_files,
					R.array.Audio472669_track_titles,
					R.array.Audio472669_track_descriptions,
					R.array.Audio472669_track_types);
				filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filledBuilder.playlistMode = getPlaylistMode();
				filledBuilder.repeatMode = getRepeatMode();
				filledBuilder.tag = getClass().getName();
				currentPlaylist = filledBuilder.build();
				refreshAdapter();
			}
		} else{
			if(bundle == null){
				// On a fresh start both flags are computed together from the track resources.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio472669_track_types,
					R.array.Audio472669_track_files);
			}
			// A load already running elsewhere shows the refresh animation until its broadcast
			// arrives.
			if(Audio472669_PlaylistManager.isLoading(this)){
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null){
			rotation = defaultDisplay.getRotation();
		}
		// -1 takes colours from the toolbar theme; onToolbarSwatchReady may apply a different
		// colour later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id){
		// Dialog 2 is inflated once per creation and reused; removeDialog(2) forces a fresh one.
		// OK or cancel clears showingTrackInfo, so the dialog is not restored after recreation.
		switch(id){
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public final void onClick(DialogInterface dialog, int which){
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface dialog){
						showingTrackInfo = false;
					}
				}).create();
			case 3:{
				// Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
				// task and removes the dialog, so the next showDialog(3) builds it again and
				// starts a new fetch.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface di){
						if(pendingTask != null){
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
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
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar when shareAsAction is set, and removed
		// otherwise.
		if(shareAsAction){
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null){
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null){
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; an animation requested before the
		// menu existed starts here.
		if(needRefreshAction){
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimating){
				startRefreshAnimation();
			}
		} else{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy(){
		// Cancels a running info fetch; nulling audioService makes later callbacks see no service.
		if(pendingTask != null){
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled;
		switch(item.getItemId()){
			case R.id.goto_current_track:
				// Scrolls to the current track only when its index is valid; otherwise a toast
				// says there is none.
				if((currentPlaylist != null) && currentPlaylist.isValidIndex(currentPlaylist.getCurrentTrackIndex())){
					layoutManager.scrollToPosition(currentPlaylist.getCurrentTrackIndex());
				} else{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:{
				// The list position is saved before a manual refresh so refreshAdapter can scroll
				// back once the expanded playlist arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if(currentPlaylist != null){
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(currentPlaylist != null){
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if(currentPlaylist != null){
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:{
				String text = "";
				// A prepared service supplies the now-playing text, unless empty or "no track",
				// followed by its current item's sharable uri. Otherwise the playlist's current
				// track is described. Empty text falls back to the app name.
				if(audioService != null && audioService.isPrepared()){
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0
					  && !nowPlaying.equals(getString(R.string.no_track))){
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem activeItem = audioService.getCurrentItem();
					if(activeItem != null && activeItem.hasSharableUri()){
						if(text.length() > 0){
							text = text + " ";
						}
						text = text + activeItem.uri;
					}
				} else if(currentPlaylist != null && currentPlaylist.getCurrentTrackIndex() != -1){
					text = describeTrack(currentPlaylist.getCurrentItem());
				}
				String shareText = text.length() == 0
					? getString(R.string.listening_to, AppUtils.getAppName(this, appTheme)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				// Both shuffle items also report not handled, so the superclass receives them
				// after the mode is set.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(audioService != null){
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if(!handled){
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause(){
		super.onPause();
		// List position and player state are stored on every pause.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
		// Each section of dialog 2 (artist, album, year, stream status, description) is shown with
		// its heading and divider when its field has text, and hidden as a group otherwise; an
		// empty title shows track_has_no_title.
		if(id == 2){
			if(showingTrackInfo && trackInfoView != null){
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null){
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0){
					if(artistHeading != null){
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null){
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null){
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else{
					if(artistHeading != null){
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null){
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null){
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
					if(albumHeading != null){
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null){
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null){
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else{
					if(albumHeading != null){
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null){
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null){
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0){
					if(yearHeading != null){
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null){
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null){
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else{
					if(yearHeading != null){
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null){
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null){
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
					if(shoutcastHeading != null){
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null){
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null){
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else{
					if(shoutcastHeading != null){
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null){
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null){
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0){
					if(descriptionHeading != null){
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null){
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null){
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out its text, when
						// there is height to scroll into.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null){
							scrollView.post(new Runnable(){
								@Override
								public final void run(){
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else{
					if(descriptionHeading != null){
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null){
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null){
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if(id == 3){
			// Live streams fetch stream metadata unless the uri is the last one known to be bad.
			// Assets and other files read their tags with a task that reports through the info
			// callback.
			final AudioItem track = this.pendingTrack;
			if(track != null){
				if(track.type.isLiveStream()){
					if(isDifferentFromLastHtml(track.uri)){
						this.pendingTrack = track;
						final Audio472669TrackListener streamListener = new Audio472669TrackListener(this, track);
						StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.TrackListener(){
							@Override
							public void onTrackInfo(TrackMetadata info){
								streamListener.onTrackInfo(info);
							}

							@Override
							public void onTrackError(String uri, int errorCode){
								// The listener remembers a bad stream; the progress dialog gives way to
								// the failure toast, unless the screen cancelled the fetch itself.
								streamListener.onTrackError(uri, errorCode);
								resetTrackInfo();
								if(errorCode != StreamMetadataTask.ERROR_CANCELLED){
									handler.post(new Audio472669ErrorToast(Audio472669.this));
								}
							}
						});
						// The task is stored so a cancel or onDestroy can stop it.
						pendingTask = task;
						task.execute(new String[]{track.uri});
						return;
					}
					// A known bad stream is not asked again: title and description only.
					handler.post(new Audio472669ShowInfoTask(this, track));
					return;
				}
				this.pendingTrack = track;
				// File tags (artist, album, year) come through the info callback.
				LocalFileMetadataListener listener = new Audio472669InfoCallback(this, track);
				if(track.isAsset()){
					AssetFileMetadataTask task = new AssetFileMetadataTask(listener);
					pendingTask = task;
					try{
						String file = track.uri;
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						// The folder is joined to the file name: folder "audio" and file "a.mp3"
						// open "audio/a.mp3", while a null or empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch(IOException e){
						e.printStackTrace();
						pendingTask = null;
						this.pendingTrack = null;
						if(handler != null){
							handler.post(new Audio472669ShowInfoTask(this, track));
						}
						return;
					}
				}
				LocalFileMetadataTask task = new LocalFileMetadataTask(listener);
				pendingTask = task;
				task.execute(new String[]{track.uri});
				return;
			}
			// With no pending track, which can happen after recreation, the progress dialog is
			// removed on the next handler turn instead of spinning forever.
			if(handler != null){
				handler.post(new Runnable(){
					@Override
					public final void run(){
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The checked submenu items follow the stored modes each time the menu is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null){
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null){
				MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if(checkedItem != null){
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null){
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null){
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch(mode){
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if(checkedItem != null){
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Codes 1 to 3 come from requestStoragePermissionFor. A grant sets the sound for the
		// stored index; a denial, or the empty arrays of a cancelled request, sets nothing. The
		// pending code and index are cleared in every case.
		switch(requestCode){
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// Only expandable playlists are reloaded on return: EXPANDED status expands again from
		// resources, and SAVED reloads the file if it is at most 24 hours old.
		if(playlistExpandable){
			AdManager.refresh();
			PlaylistStatus status = Audio472669_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED){
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED){
				loadPlaylistFromCache(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle){
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle){
		// Keys match those onCreate reads; the dialog's scroll position is read live from its
		// ScrollView while it is shown.
		super.onSaveInstanceState(bundle);
		if(pendingTrack != null){
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null){
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null){
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Bindings are skipped when already bound or under way. The START intent and player type 0
		// reach the service through bindService.
		downloadMode = PodcastPreferences.getPlaybackType(this);
		if(!serviceBound && !serviceBinding){
			serviceBinding = true;
			Intent intent = new Intent("com.dev.app.georg.alrassi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound){
			bindService(new Intent("com.dev.app.georg.alrassi.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered with the local broadcast manager, so they only see broadcasts
		// sent within this app; each registers only if not already present.
		if(audioServiceReceiver == null){
			IntentFilter filter = new IntentFilter("com.dev.app.georg.alrassi.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.georg.alrassi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.georg.alrassi.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.georg.alrassi.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.georg.alrassi.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null){
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null){
			IntentFilter filter = new IntentFilter("com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.georg.alrassi.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null){
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null){
			IntentFilter filter = new IntentFilter("com.dev.app.georg.alrassi.Audio472669.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.georg.alrassi.Audio472669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.georg.alrassi.Audio472669.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.georg.alrassi.Audio472669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.georg.alrassi.Audio472669.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null){
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The service may not have connected yet, in which case the controls read "no track" until
		// onServiceConnected refreshes them.
		updatePlayerControls();
	}

	@Override
	protected void onStop(){
		super.onStop();
		// The blink starts again when the service connects on the next start.
		blinkTimer.stop();
		// An expandable playlist the manager has not saved is saved before the screen goes away.
		if(playlistExpandable && !Audio472669_PlaylistManager.isSaved(this)){
			savePlaylist();
		}
		// A running cache pass is cancelled; the next cache connection starts a new one.
		if(cacheTask != null){
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A binding is undone whether or not it has connected yet. serviceBinding is reset with it
		// so onStart binds again.
		if(serviceBound || serviceBinding){
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbinding the cache also lets onStart bind it again.
		if(cacheBound){
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if(audioServiceReceiver != null){
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null){
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null){
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these views makes the next lookups find them again and ends the progressUpdater
		// chain, which needs seekBar.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor){
		// -1 means no background colour was found, leaving the controls' background unchanged; the
		// text colour goes through applyThemeColors, where -1 means the theme's.
		if(backgroundColor != -1){
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null){
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint(){}

	@Override
	protected void setContentView(){
		// audio_main must provide the recycler, the music_controls stub and the contentAdLayout
		// that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receiver for the results of set-as-ringtone operations.
	 *
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if(!"com.dev.app.georg.alrassi.SetRingtoneService.RINGTONE_SET".equals(action)){
				"com.dev.app.georg.alrassi.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receiver for playlist updates from the playlist manager.
	 *
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver{

		/**
		 * Updates the playlist property.
		 *
		 * @param context
		 *     Context in which the receiver is running.
		 *
		 * @param intent
		 *     The intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			// updateService is decided before currentPlaylist is replaced. It is false when there
			// is no service, or when the service holds a non-null playlist that isn't the current
			// one. A service with no playlist or the same one receives the new playlist.
			boolean updateService = true;
			if("com.dev.app.georg.alrassi.Audio472669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				if(audioService == null
				  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)){
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode mode = getPlaylistMode();
				// The loaded playlist comes from the manager's static slot and takes the stored
				// modes, so preferences win over whatever the file held.
				Playlist playlist = Audio472669_PlaylistManager.getCurrentPlaylist();
				if(playlist != null){
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = mode;
					syncServicePlaylist(currentPlaylist);
					refreshAdapter();
					syncCache();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving straight after a load marks the playlist as saved for the manager, so
					// onStop does not save it again.
					savePlaylist();
					if(updateService){
						// audioService is non-null here because updateService is false whenever it
						// is null.
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					updatePlayerControls();
					if(audioService != null && isServicePlayingPlaylist()
					  && audioService.getState() == AudioService.PlaybackState.Paused){
						startBlinking();
					}
				}
				return;
			}
			if("com.dev.app.georg.alrassi.Audio472669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// No usable saved file: the playlist is expanded from resources instead.
				expandPlaylist();
				return;
			}
			if("com.dev.app.georg.alrassi.Audio472669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				// Same handover as for a load, but without saving or refreshing the controls; the
				// refresh animation ends either way.
				if(audioService == null
				  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)){
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode mode = getPlaylistMode();
				Playlist playlist = Audio472669_PlaylistManager.getCurrentPlaylist();
				if(playlist != null){
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = mode;
					syncServicePlaylist(currentPlaylist);
					refreshAdapter();
					syncCache();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if(updateService){
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if(!"com.dev.app.georg.alrassi.Audio472669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			  && "com.dev.app.georg.alrassi.Audio472669.PlaylistManager.broadcast.ERROR".equals(action)){
				String status = intent.getStringExtra("com.dev.app.georg.alrassi.PlaylistManager.extra.STATUS");
				if(status != null){
					// Only ERROR_EXPANDING stops the animation; valueOf throws
					// IllegalArgumentException for a status name that is not a PlaylistStatus
					// constant.
					switch(PlaylistStatus.valueOf(status)){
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

	/**
	 * Receiver for audio cache service broadcasts; nothing needs updating here.
	 *
	 */
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent){
		}
	}

	/**
	 * Receiver for state, position and text updates from the audio service.
	 *
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver{

		/**
		 * Updates the player controls.
		 *
		 * @param context
		 * 		The context in which the receiver is running.
		 *
		 * @param intent
		 * 		The intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this playlist.
			if(!isServicePlayingPlaylist()){
				return;
			}
			if("com.dev.app.georg.alrassi.broadcast.STATE_CHANGED".equals(action)){
				String state = intent.getStringExtra("com.dev.app.georg.alrassi.extra.STATE");
				intent.getIntExtra("com.dev.app.georg.alrassi.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState; valueOf throws NullPointerException
				// when it is missing.
				switch(AudioService.PlaybackState.valueOf(state)){
					case Preparing:
						if(audioService != null){
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and clears progress, so the
						// user can pause while the track loads.
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null){
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop blanks the title unless it already reads "no track".
						if(statusText != null && !statusText.equals(getString(R.string.no_track))){
							setTrackTitle("");
						}
						break;
					case Playing:{
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so the list marks the track's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if("com.dev.app.georg.alrassi.broadcast.POSITION_CHANGED".equals(action)){
				if(seekBar != null){
					int position = intent.getIntExtra("com.dev.app.georg.alrassi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				return;
			}
			if("com.dev.app.georg.alrassi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				String text = intent.getStringExtra("com.dev.app.georg.alrassi.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". Non-empty text arriving while the service is
				// stopped is blanked, unless the title already reads "no track".
				if(text != null && text.length() != 0){
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					  && statusText != null
					  && !statusText.equals(getString(R.string.no_track))){
						text = "";
					}
				} else{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if(!"com.dev.app.georg.alrassi.broadcast.TRACK_CHANGED".equals(action)
			  && "com.dev.app.georg.alrassi.broadcast.ERROR".equals(action)){
				String message = intent.getStringExtra("com.dev.app.georg.alrassi.extra.ERROR_MESSAGE");
				if(message != null){
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Task to bring the cache states of the playlist's tracks up to date.
	 *
	 */
	final class PlaylistCacheTask
	extends AsyncTask
	{
		/**
		 * @return {@link Boolean#TRUE} if any cache state changed
		 */
		@Override
		protected final Object doInBackground(Object[] params){
			// Runs off the main thread and reads the activity's fields directly. Each playlist
			// track found in the cache has its state brought into line with the file on disk and
			// with the service's playback. The loop stops early once the task is cancelled.
			Playlist playlist = currentPlaylist;
			boolean changed = false;
			if(playlist != null && audioCacheService != null){
				boolean storageReady = CacheSettings.isStorageAvailable();
				boolean canDownload = CacheSettings.isDownloadAllowed();
				if(audioService != null){
					boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands in as the
					// active item, so no track here counts as active.
					AudioItem activeItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					for(int index = 0; index < count && !isCancelled(); index++){
						AudioItem track = currentPlaylist.getItem(index);
						if(track != null){
							String uri = track.uri;
							boolean isActiveTrack = track.isSameAs(activeItem);
							if(audioCacheService.isInCache(uri)){
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A track flagged downloaded loses the flag when storage is
								// unavailable or its file is gone. An unflagged track in state
								// DOWNLOADED regains the flag if the file exists, and is reset to
								// NONE otherwise.
								if(cacheItem.downloaded){
									if(!(storageReady && isCacheFilePresent(cacheItem.fileName))){
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
									if(storageReady && isCacheFilePresent(cacheItem.fileName)){
										audioCacheService.setItemFlag(uri, true);
									} else{
										audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued remote files that aren't live streams are downloaded when
								// downloading is allowed. A track left in PLAYING or STREAMING
								// that isn't the active track is set to STOPPED.
								if(canDownload && status == CacheItem.CacheState.QUEUED){
									if(track.isRemote() && !track.type.isLiveStream()){
										audioCacheService.downloadFile(track.uri);
									}
								} else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								  && (!samePlaylist || !isActiveTrack)){
									audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The active track takes STREAMING or PLAYING while the service plays,
							// PAUSED while it is paused, and keeps its state when the service is
							// neither.
							if(samePlaylist && isActiveTrack){
								CacheItem.CacheState newStatus;
								if(audioService.isPlaying()){
									if(audioService.isStreaming()){
										newStatus = CacheItem.CacheState.STREAMING;
									} else{
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else{
									if(!audioService.isPaused()){
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setItemState(uri, newStatus);
								changed = true;
							}
						}
					}
				} else{
					// Without a service only the downloaded-flag reconciliation runs. Tracks whose
					// state is already consistent are skipped without counting as a change.
					int count = currentPlaylist.size();
					changed = false;
					for(int index = 0; index < count && !isCancelled(); index++){
						AudioItem track = currentPlaylist.getItem(index);
						if(track != null){
							String uri = track.uri;
							if(audioCacheService.isInCache(uri)){
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if(cacheItem.downloaded){
									if(storageReady && isCacheFilePresent(cacheItem.fileName)){
										continue;
									}
									audioCacheService.setItemFlag(uri, false);
								} else{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED){
										continue;
									}
									if(storageReady && isCacheFilePresent(cacheItem.fileName)){
										audioCacheService.setItemFlag(uri, true);
									} else{
										audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if(currentPlaylist != null){
				AudioCacheService service = audioCacheService;
			}
			// The Boolean tells onPostExecute whether any cache state changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled(){}

		/**
		 * Refreshes the list if any cache state changed.
		 *
		 * @param result
		 *     Result as returned by {@link #doInBackground(Object[])}.
		 */
		@Override
		protected final void onPostExecute(Object result){
			// Rows are redrawn only for a pass that was not cancelled and changed something.
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && recyclerView != null){
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
