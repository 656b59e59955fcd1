/*
 * Plays a two-track playlist through the audio service using Robolectric's shadow MediaPlayer,
 * which is told that each URI lasts 5000 ms. The service's state is read back from local
 * broadcasts. send delivers a command with a track index and idles the main looper, so player
 * callbacks and broadcasts are handled before the asserts. Moving the looper clock past 5000 ms
 * makes a track finish, which is how the repeat-mode test reaches the end of the list. The last
 * test gets the playlist from a playlist manager service started through a pending intent and
 * checks that playback goes on after that service is destroyed.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.dev.app.georg.alrassi.extra.";
    private static final String[] URIS = {"http://127.0.0.1:8000/one.mp3", "http://127.0.0.1:8000/two.mp3"};

    /**
     * These lists keep extras in arrival order. states also gets null for any broadcast without a
     * STATE extra, and lastState skips those.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // MediaInfo(5000, 0) gives each URI a duration of 5000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.dev.app.georg.alrassi.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
                if (intent.hasExtra(EXTRA + "NOW_PLAYING_TEXT")) texts.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
                if (intent.hasExtra(EXTRA + "ERROR_MESSAGE")) errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        // Registers null as the shared cache before the service is built; the next/previous test
        // later registers a real map in the same slot.
        AudioCacheService.registerCache(SetRingtoneService.SHARED_CACHE, null);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Both tracks use their URI as both file and location, with titles One and Two and type
        // file.
        playlist = new Playlist.PlaylistBuilder().addTracks(URIS, new String[]{"One", "Two"}, URIS,
                new String[]{"file", "file"}).build();
        playlist.id = "test/playlist";
        service.setPlaylist(playlist);
    }

    private void send(String action, int track) {
        // Callers pass -1 as the track index for actions that need no track.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", track), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        // Scans from the newest entry back, so the latest non-null state wins.
        for (int i = states.size() - 1; i >= 0; i--) if (states.get(i) != null) return states.get(i);
        return null;
    }

    @Test
    public void playPauseAndStopChangeTheState() {
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        // The now-playing text is the title of track index 1.
        assertEquals("Two", texts.get(texts.size() - 1));
        assertTrue(service.isPlaying());
        // The duration comes from the 5000 ms media info registered in setUp.
        assertEquals(5000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
    }

    private void playToEnd(Playlist.RepeatMode mode) {
        service.setRepeatMode(mode);
        send(service.getPlayAction(), 1);
        // 5100 ms of looper time is 100 ms more than the track length. Track 1, the last of two,
        // reaches its end, and the repeat mode decides what follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsTheLastTrack() {
        playToEnd(Playlist.RepeatMode.OFF);
        // OFF stops after the last track; ALL_TRACKS wraps to index 0 and keeps playing; ONE_TRACK
        // stays on index 1.
        assertEquals("Stopped", lastState());

        playToEnd(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals("Playing", lastState());
        assertEquals(0, playlist.getCurrentTrackIndex());

        // All three cases share one service, so playback is stopped before ONE_TRACK starts again
        // from a play of track 1.
        send(service.getStopAction(), -1);
        playToEnd(Playlist.RepeatMode.ONE_TRACK);
        assertEquals("Playing", lastState());
        assertEquals(1, playlist.getCurrentTrackIndex());
    }

    @Test
    public void aUriThatCannotBePlayedIsReportedAsAnError() {
        // The shadow player throws IOException when given this URI. The service must turn that
        // into an error naming the title and end in Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new java.io.IOException("unreachable"));
        send(service.getPlayAction(), 0);
        assertEquals("Unable to play One", errors.get(0));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void nextAndPreviousStartATrackWithNoKeptPositionAtItsBeginning() {
        // A cache map in which the second track has a local copy and a kept position of 700 ms.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setLocalPath(URIS[1], "two.mp3");
        cache.setDownloaded(URIS[1], true);
        cache.setPosition(URIS[1], 700);
        // The local path gets media info too, because the player may be handed that path instead
        // of the URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getLocalPath(URIS[1])), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioCacheService.registerCache(SetRingtoneService.SHARED_CACHE, cache);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);

        send(service.getPlayAction(), 1);
        // Playing track 1 resumes at its kept 700 ms.
        assertEquals(700, service.getPosition());
        send(service.getPreviousAction(), -1);
        // Previous moves to track 0, which has no kept position, so playback starts at 0.
        assertEquals(0, service.getPosition());
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        // Next from the last track wraps to index 0 under ALL_TRACKS and starts at 0.
        assertEquals(0, playlist.getCurrentTrackIndex());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void aTrackStartedByAPlaylistLoadMovesOnAfterTheManagerEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A separate playlist whose titles are the URIs themselves. It is saved under the file
        // name the manager's load intent names.
        Playlist saved = new Playlist.PlaylistBuilder().addTracks(URIS, URIS, URIS, new String[]{"file", "file"}).build();
        saved.id = "Audio472669/playlist";
        new Playlist.PlaylistLoader(saved).save(app, "Audio472669_playlist.json");
        PendingIntent load = PendingIntent.getService(app, 0,
                Audio472669_PlaylistManager.createLoadIntent(app, "Audio472669_playlist.json"), 0);
        // The play names a playlist the service does not hold, and carries the pending intent that
        // loads it.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load), 0, 1);
        // As on a device, the manager ends after its intent, and its thread's looper with it.
        ServiceController<Audio472669_PlaylistManager> manager = Robolectric.buildService(
                Audio472669_PlaylistManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits up to 300 rounds of 10 ms, about 3 seconds, for playback to begin.
        for (int i = 0; i < 300 && !service.isPlaying(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        manager.destroy();

        // 5100 ms later track 0 has ended. The service must still hold the loaded playlist, have
        // moved to index 1, and be playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentTrackIndex());
        assertEquals("Playing", lastState());
    }
}
