/*
 * Robolectric tests that drive the audio playlist screen through the ScreenTest harness, checking
 * opening, the playback buttons and rows, the seek bar, the shuffle and repeat preferences, the
 * options menu, and each per-row context menu action: track info, ringtone, share and cache. Each
 * test calls open() first and then acts on rows. entry() finds a row's context menu item by group
 * id, and choose() fires that item and then calls host.settle(). Remote rows are pointed at a
 * StubServer that serves src/main/assets on a port chosen by the system. setUp clears the static
 * current playlist, so no test reuses a playlist built by an earlier one.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio472670Test extends ScreenTest<Audio472670> {

    public Audio472670Test() {
        super(Audio472670.class);
    }

    /**
     * Tests append LOAD or EXPAND to this prefix and look for the result among the action strings
     * in host.started, to tell whether the playlist was read back or built afresh.
     */
    private static final String MANAGER = "com.dev.app.georg.alrassi.Audio472670.PlaylistManager.action.";

    @Before
    public void setUp() {
        // The current playlist is static, so it outlives a test in the same JVM; left set, open()
        // would skip both LOAD and EXPAND.
        Audio472670_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs what the app started until the condition holds, for at most ten seconds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        host.settle();
        // Polls at most 200 times, 50 ms apart, and returns quietly when the condition never
        // holds, so each caller asserts the condition itself afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            host.settle();
        }
    }

    /** The entry of a row's context menu in the given group, or null when the menu has none. */
    private MenuItem entry(int row, int group) {
        // The menu is built from the row's view as a long press would build it, so it holds only
        // the entries that row offers; rows without a download entry give null for group 12.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group wins, so a group is expected to hold a single entry per
            // row.
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private void choose(int row, int group) throws InterruptedException {
        // Robolectric prepares a managed dialog only when it creates it; the framework prepares
        // each showing. Removed, the info dialog is created and prepared again.
        screen.removeDialog(2);
        // onContextItemSelected returns true only when the screen handled the entry; an unhandled
        // group fails the test here.
        assertTrue(screen.onContextItemSelected(entry(row, group)));
        host.settle();
    }

    /** The text of a track-info row of the shown dialog, null when the row is hidden. */
    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        // The latest dialog may already be dismissed, so a closed dialog reads as null, just as a
        // hidden row does.
        return dialog.isShowing() && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsPlaylistExpandedFirstAndLoadedNext() throws Exception {
        open();
        // The first open has no playlist yet, so it expands one, stores it with status SAVED and
        // writes the JSON file checked below.
        assertEquals(PlaylistStatus.SAVED, Audio472670_PlaylistManager.readStatus(screen));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Sample", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(screen.getFileStreamPath("Audio472670_playlist.json").exists());

        // Clearing both the static playlist and the record of started actions makes the second
        // open find only the saved file, so it must LOAD and not EXPAND.
        Audio472670_PlaylistManager.setCurrentPlaylist(null);
        host.started.clear();
        open();
        assertTrue(host.started.contains(MANAGER + "LOAD"));
        assertFalse(host.started.contains(MANAGER + "EXPAND"));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void buttonsAndRowsPlayPauseAndMove() throws Exception {
        open();
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(0, current());
        assertEquals("Sample", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        // The paused state is checked both while the screen is left and while it is shown; only
        // the second blinks.
        assertFalse(blinksWhenLeft());
        assertTrue(blinks());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(1, current());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals(0, current());

        // Clicking a row plays that row directly, here row 2, whose title is Live.
        list().getChildAt(2).performClick();
        host.settle();
        assertEquals(2, current());
        assertEquals("Live", text(R.id.track_title));

    }

    @Test
    public void autoPlayTrackPlaysAndSeekBarAndTimeLabelsFollow() throws Exception {
        // AutoPlayTrack is a row index: 1 starts the second row as soon as the screen opens.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(1, current());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar range is the track length in ms: 60000 is shown as 1:00 in m:ss.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        // After 5500 ms of play the label reads 0:05, so partial seconds are dropped, not rounded.
        host.play(5500);
        assertEquals("0:05", text(R.id.time_current));

        // Passing fromUser as true marks the change as the user's, so the service seeks to 30000
        // ms and the label follows with 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        assertFalse(rotationPlaysLaunchTrackAgain());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreStored() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Modes are stored as enum names under PLAYLIST_MODE and REPEAT_MODE; the repeat button
        // and the menu write the same key.
        assertEquals(Playlist.PlaylistMode.SHUFFLE.name(), pref("PLAYLIST_MODE"));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK.name(), pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS.name(), pref("REPEAT_MODE"));

        // Reopening reads the stored modes back into the checked state of the options menu.
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off)));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL.name(), pref("PLAYLIST_MODE"));
    }

    @Test
    public void optionsMenuSharesRefreshesAndStops() throws Exception {
        open();
        // Before anything plays there is no current track to go to; after play there is one.
        assertTrue(gotoSaysNoCurrentTrack());
        click(R.id.play);
        assertFalse(gotoSaysNoCurrentTrack());
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Sample"), share.getStringExtra(Intent.EXTRA_TEXT));

        host.started.clear();
        // Refresh rebuilds the playlist through EXPAND even though one is already loaded.
        menu(R.id.refresh);
        assertTrue(host.started.contains(MANAGER + "EXPAND"));
        assertEquals(3, list().getAdapter().getItemCount());

        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndAStream() throws Exception {
        open();
        // Group 6 is track info; the asset row shows the title and description of its entry.
        choose(0, 6);
        assertEquals("Sample", info(R.id.title_text));
        assertEquals("A short sample in the app", info(R.id.description_text));

        // The metadata is keyed on row 1's URI, so the info dialog reads it back from
        // MediaMetadataRetriever.
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(1, 6);
        assertEquals("Track", info(R.id.title_text));
        assertEquals("Artist", info(R.id.artist_text));
        assertEquals("Album", info(R.id.album_text));
        assertEquals("1999", info(R.id.year_text));

        StubServer server = new StubServer(new File("src/main/assets"), 0);
        try {
            // Row 2 is redirected to the served stream, so the dialog can reach it and report it
            // online.
            item(2).uri = server.url("stream/audio_sample.wav");
            choose(2, 6);
            assertTrue(info(R.id.title_text).startsWith("Live"));
            assertTrue(info(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailingStreamIsReportedAndNotAskedAgain() throws Exception {
        open();
        // Cancelling the pending info task must not show the failure message.
        assertFalse(cancelledTrackInfoShowsFailure(() -> {
            choose(2, 6);
            return screen.trackInfoTask;
        }));
        // Starting and then stopping the server leaves a URL whose port no longer answers, so the
        // request fails.
        StubServer server = new StubServer(new File("src/main/assets"), 0);
        server.stop();
        item(2).uri = server.url("stream/audio_sample.wav");
        choose(2, 6);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failing URI is remembered as bad.
        assertEquals(item(2).uri, screen.lastBadHtml);

        ShadowToast.reset();
        host.started.clear();
        // Asked again, the remembered URI is not fetched: the dialog opens with the title only,
        // without the stream row, and shows no toast.
        choose(2, 6);
        assertEquals("Live", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void contextMenuSetsRingtoneNotificationAndAlarmSoundAndShares() throws Exception {
        // Setting a sound needs a MediaStore provider, mounted external storage and the write
        // permission; all three are arranged before open().
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            // Groups 1 to 3 map in order to the types above, e.g. group 2 sets TYPE_NOTIFICATION.
            int type = types[group - 1];
            choose(0, group);
            waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }

        choose(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For a remote row the shared text is the title, a space and the row's URI.
        assertEquals(screen.getString(R.string.listening_to, "Track " + item(1).uri), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadPlayRewindAndDeleteACachedTrack() throws Exception {
        StubServer server = new StubServer(new File("src/main/assets"), 0);
        try {
            open();
            AudioCacheService cache = host.service(AudioCacheService.class);
            String uri = item(1).uri = server.url("audio_sample.wav");
            // Rows 0 and 2 offer no download entry; only the remote file row does.
            assertEquals(null, entry(0, 12));
            assertEquals(null, entry(2, 12));
            choose(1, 12);
            waitFor(() -> cache.isCached(uri));
            assertTrue(new File(cache.getFilePath(uri)).exists());

            // Group 14 plays the cached copy and makes row 1 current.
            choose(1, 14);
            assertTrue(service.isPlaying());
            assertEquals(1, current());
            host.play(5000);
            // Group 18 rewinds: after 5000 ms of play the position is back to 0.
            choose(1, 18);
            assertEquals(0, service.getPosition());
            choose(1, 17);
            assertTrue(service.isStopped());
            // Group 19 deletes the cached file, and the cache then stops listing the URI.
            choose(1, 19);
            waitFor(() -> !cache.isCached(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());

            // Group 11 downloads again and starts playing, so both the cache and playback are
            // awaited.
            choose(1, 11);
            waitFor(() -> service.isPlaying());
            assertTrue(cache.isCached(uri));
            assertEquals(1, current());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRunningDownloadIsStopped() throws Exception {
        // The socket is bound but never accepts, so the download gets no response and stays
        // DOWNLOADING until cancelled; try-with-resources closes it.
        try (ServerSocket silent = new ServerSocket(0)) {
            open();
            AudioCacheService cache = host.service(AudioCacheService.class);
            String uri = item(1).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/track.mp3";
            choose(1, 12);
            waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
            // Group 13 stops the running download, which ends CANCELLED and leaves nothing cached.
            choose(1, 13);
            waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
        }
    }
}
