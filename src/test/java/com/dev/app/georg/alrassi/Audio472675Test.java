package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio472675Test {

    private static final String MANAGER = "com.dev.app.georg.alrassi.Audio472675.PlaylistManager.action.";

    private ScreenHost host;
    private ActivityController<Audio472675> controller;
    private Audio472675 screen;
    private AudioService service;

    @Before
    public void setUp() {
        Audio472675_PlaylistManager.setCurrentPlaylist(null);
        host = new ScreenHost();
        service = host.service(AudioService.class);
    }

    /** Closes the screen, so its receivers hear no later test's broadcasts. */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private Audio472675 open(Intent intent) throws InterruptedException {
        close();
        controller = Robolectric.buildActivity(Audio472675.class, intent).setup();
        host.settle();
        screen = controller.get();
        return screen;
    }

    private Audio472675 open() throws InterruptedException {
        return open(null);
    }

    private void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws InterruptedException {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String pref(String key) {
        return screen.getSharedPreferences("com.dev.app.georg.alrassi.AudioActivity", 0).getString(key, null);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private int current() {
        return service.getPlaylist().getCurrentTrackIndex();
    }

    @Test
    public void opensWithItsPlaylistExpandedFirstAndLoadedNext() throws Exception {
        open();
        assertTrue(host.started.contains(MANAGER + "EXPAND"));
        assertEquals(PlaylistStatus.SAVED, Audio472675_PlaylistManager.readStatus(screen));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Sample", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(screen.getFileStreamPath("Audio472675_playlist.json").exists());

        Audio472675_PlaylistManager.setCurrentPlaylist(null);
        host.started.clear();
        open();
        assertTrue(host.started.contains(MANAGER + "LOAD"));
        assertFalse(host.started.contains(MANAGER + "EXPAND"));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void buttonsRowsAndAutoPlayTrackPlayPauseAndMove() throws Exception {
        open();
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(0, current());
        assertEquals("Sample", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(1, current());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals(0, current());

        list().getChildAt(2).performClick();
        host.settle();
        assertEquals(2, current());
        assertEquals("Live", text(R.id.track_title));

        menu(R.id.stop);
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals(1, current());
    }

    @Test
    public void seekBarAndTimeLabelsFollowTheTrack() throws Exception {
        open();
        click(R.id.play);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        host.play(5500);
        assertEquals("0:05", text(R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreStored() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE.name(), pref("PLAYLIST_MODE"));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK.name(), pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS.name(), pref("REPEAT_MODE"));

        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL.name(), pref("PLAYLIST_MODE"));
    }

    @Test
    public void optionsMenuSharesRefreshesAndStops() throws Exception {
        open();
        click(R.id.play);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Sample"), share.getStringExtra(Intent.EXTRA_TEXT));

        host.started.clear();
        menu(R.id.refresh);
        assertTrue(host.started.contains(MANAGER + "EXPAND"));
        assertEquals(3, list().getAdapter().getItemCount());

        menu(R.id.stop);
        assertTrue(service.isStopped());
    }
}
