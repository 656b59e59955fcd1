/*
 * Robolectric tests that drive the second audio playlist screen through the ScreenTest harness
 * with the same steps as the other screen's tests. Here each helper waits and asserts on its own.
 * until() fails once its time runs out, and choose() fails when a row lacks the group. info()
 * waits for the dialog flag, and cached() settles until row 1 reaches a cache state. setUp starts
 * a StubServer on src/main/assets for each test and clears the static current playlist. Track-info
 * cases reopen the screen between dialogs, and cache cases read CacheItem state and its downloaded
 * flag together.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio472672Test extends ScreenTest<Audio472672> {

    public Audio472672Test() {
        super(Audio472672.class);
    }

    /**
     * Tests append LOAD or EXPAND to this prefix and look for the result in host.started.
     */
    private static final String MANAGER = "com.dev.app.georg.alrassi.Audio472672.PlaylistManager.action.";

    @Before
    public void setUp() throws Exception {
        // The server serves the app's assets on a port chosen by the system; tests point row URIs
        // at it through server.url().
        server = new StubServer(new File("src/main/assets"), 0);
        Audio472672_PlaylistManager.setCurrentPlaylist(null);
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // At most 400 polls 25 ms apart, about ten seconds, idling the main looper so posted work
        // runs between checks; the assertion afterwards makes a timeout fail.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    private void choose(int row, int group) throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The menu is built from the row's view, so only entries that row offers are found; the
        // first one in the group is selected.
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(entry));
                host.settle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group + " for row " + row);
    }

    /**
     * Waits for the track info dialog and returns the text of one of its views, "" when hidden.
     * Robolectric prepares a managed dialog only when it creates it, so each case opens the screen anew.
     */
    private String info(int id) throws InterruptedException {
        // The dialog is shown asynchronously, so the flag is awaited before the latest dialog is
        // read.
        until(() -> screen.showingTrackInfo);
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Waits, running what the app starts, until the cache holds row 1 in the given state. */
    private void cached(CacheItem.CacheState state, boolean downloaded) throws InterruptedException {
        // The item is fetched afresh after each settle, so a replaced item is seen as well; 40
        // settles are tried with no sleep between them.
        CacheItem cached = host.service(AudioCacheService.class).getItem(item(1).uri);
        // State and downloaded must match together: DOWNLOADED with true after a download, READY
        // with false after a delete.
        for (int i = 0; i < 40 && !(cached.state == state && cached.downloaded == downloaded); i++) {
            host.settle();
            cached = host.service(AudioCacheService.class).getItem(item(1).uri);
        }
        assertEquals(state, cached.state);
        assertEquals(downloaded, cached.downloaded);
    }

    @Test
    public void opensWithItsPlaylistExpandedFirstAndLoadedNext() throws Exception {
        open();
        assertTrue(host.started.contains(MANAGER + "EXPAND"));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Sample", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // The first open expands the playlist and writes its JSON file.
        assertTrue(screen.getFileStreamPath("Audio472672_playlist.json").exists());

        // The screen is closed and settled before the playlist is cleared, so the second open
        // finds only the saved file and must LOAD.
        close();
        host.settle();
        Audio472672_PlaylistManager.setCurrentPlaylist(null);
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
        assertFalse(blinksWhenLeft());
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
    }

    @Test
    public void launchExtraAutoPlayTrackPlaysThatTrack() throws Exception {
        // Row index 1 starts playing as soon as the screen opens, and a rotation must not restart
        // it.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals(1, current());
        assertFalse(rotationPlaysLaunchTrackAgain());
    }

    @Test
    public void seekBarAndTimeLabelsFollowTheTrack() throws Exception {
        open();
        click(R.id.play);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The range is the track length in ms: 60000 reads 1:00; 5500 ms of play reads 0:05, with
        // the partial second dropped.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        host.play(5500);
        assertEquals("0:05", text(R.id.time_current));

        // fromUser true makes the change a user seek, so the service moves to 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE.name(), pref("PLAYLIST_MODE"));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK.name(), pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS.name(), pref("REPEAT_MODE"));

        // Reopening reads the stored modes back into the options menu's checked items.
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
        assertTrue(gotoSaysNoCurrentTrack());
        click(R.id.play);
        assertFalse(gotoSaysNoCurrentTrack());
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

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        open();
        // Group 6 is track info; the asset row shows its title and description.
        choose(0, 6);
        assertEquals("Sample", info(R.id.title_text));
        assertEquals("A short sample in the app", info(R.id.description_text));
        // Reopened so the next dialog is created, and thus prepared, again.
        open();

        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(1, 6);
        assertEquals("Track", info(R.id.title_text));
        assertEquals("Band", info(R.id.artist_text));
        assertEquals("1999", info(R.id.year_text));
        open();

        // Row 2 now points at a stream the server answers, so its status reads online.
        item(2).uri = server.url("stream/audio_sample.wav");
        choose(2, 6);
        assertEquals("Live", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

        assertEquals("Sample", assetInfoTitleAfterRotation());
    }

    @Test
    public void failingStreamIsReportedAndNotAskedAgain() throws Exception {
        open();
        // Cancelling the pending info task must not show the failure message.
        assertFalse(cancelledTrackInfoShowsFailure(() -> {
            choose(2, 6);
            return screen.pendingTask;
        }));
        // Port 1 on the loopback address is expected to refuse, so the info request fails with a
        // toast and no dialog.
        item(2).uri = "http://127.0.0.1:1/stream/audio_sample.wav";
        choose(2, 6);
        String failed = screen.getString(R.string.unable_to_get_track_info);
        until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.showingTrackInfo);

        ShadowToast.reset();
        // The same stream asked again opens the dialog with the title, an empty stream row and no
        // toast.
        choose(2, 6);
        assertEquals("Live", info(R.id.title_text));
        assertEquals("", info(R.id.shoutcast_text));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundAndShare() throws Exception {
        // A MediaStore provider, mounted storage and the write permission are needed before a
        // sound can be set.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            choose(0, group);
            // Groups 1 to 3 map in order to the types, e.g. group 3 sets TYPE_ALARM.
            int type = types[group - 1];
            until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        }
        // Setting a live stream row as a sound is refused with a toast naming the sound kind, here
        // the alarm.
        choose(2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        choose(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // This screen shares the title alone, without the URI.
        assertEquals(screen.getString(R.string.listening_to, "Track"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadThenPlayRewindPauseStopAndDelete() throws Exception {
        open();
        item(1).uri = server.url("audio_sample.wav");
        // Group 12 downloads row 1 from the server.
        choose(1, 12);
        cached(CacheItem.CacheState.DOWNLOADED, true);
        String copy = host.service(AudioCacheService.class).getFilePath(item(1).uri);
        assertTrue(new File(copy).exists());

        // Group 15 plays the cached copy, group 18 rewinds to 0, and group 16 pauses.
        choose(1, 15);
        assertTrue(service.isPlaying());
        assertEquals(1, current());
        host.play(5000);
        choose(1, 18);
        assertEquals(0, service.getPosition());
        choose(1, 16);
        assertTrue(service.isPaused());
        open(); // the cache sync marks the paused track
        cached(CacheItem.CacheState.PAUSED, true);
        // Group 14 resumes the paused track; group 17 then stops it.
        choose(1, 14);
        assertTrue(service.isPlaying());
        choose(1, 17);
        assertTrue(service.isStopped());

        // Group 19 deletes the copy, so the item goes back to READY with downloaded false and the
        // file is gone.
        choose(1, 19);
        cached(CacheItem.CacheState.READY, false);
        assertFalse(new File(copy).exists());
    }

    @Test
    public void downloadAndPlayAndStopDownload() throws Exception {
        open();
        item(1).uri = server.url("audio_sample.wav");
        // Group 11 downloads and plays in one step: the download ends and row 1 plays.
        choose(1, 11);
        cached(CacheItem.CacheState.DOWNLOADED, true);
        assertTrue(service.isPlaying());
        assertEquals(1, current());

        // Pointing row 1 at the stream path keeps a new download in DOWNLOADING, so group 13 can
        // cancel it.
        item(1).uri = server.url("stream/audio_sample.wav");
        choose(1, 12);
        cached(CacheItem.CacheState.DOWNLOADING, false);
        choose(1, 13);
        cached(CacheItem.CacheState.CANCELLED, false);
    }
}
