/*
 * Robolectric tests that drive the Audio472675 screen through its buttons, options menu, row
 * clicks and row context menus. Each test checks what results: the playback service state, stored
 * preferences, toasts, started intents and cached files. A row's context entries are built as a
 * long press builds them and keyed by group id. select hands an entry to onContextItemSelected,
 * and choose then also settles until the screen's pendingTask is null. setUp clears the playlist
 * manager's current playlist, so each test's first open() starts without one. Tests that need the
 * network start a stub server on port 8000 serving src/main/assets, where TRACK and row 2's stream
 * live.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio472675Test extends ScreenTest<Audio472675> {

    public Audio472675Test() {
        super(Audio472675.class);
    }

    /**
     * Prefix of the playlist manager's actions as recorded in host.started; tests append EXPAND or
     * LOAD to tell a first expansion of the playlist from a load of the saved one.
     */
    private static final String MANAGER = "com.dev.app.georg.alrassi.Audio472675.PlaylistManager.action.";
    /**
     * Row 1's remote track. Metadata and cache lookups are keyed by this exact string, and it
     * answers only after serve() has started the server on port 8000.
     */
    private static final String TRACK = "http://127.0.0.1:8000/audio_sample.wav";

    @Before
    public void setUp() {
        // The current playlist is static, so without this one test's playlist would carry into the
        // next and the first open would not EXPAND.
        Audio472675_PlaylistManager.setCurrentPlaylist(null);
    }

    private void serve() throws Exception {
        // The port has to be 8000 to match TRACK and row 2's stream URL; the instance goes into
        // the inherited server field.
        server = new StubServer(new File("src/main/assets"), 8000);
    }

    /** A row's context menu entries, as a long press makes them, by group. */
    private Map<Integer, MenuItem> contextMenu(int row) throws Exception {
        // ContextMenuBuilder is internal to the platform, so it is loaded by name and built with
        // the screen as its context; createContextMenu on the row view then fills it as a long
        // press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        list().getChildAt(row).createContextMenu(menu);
        // Keys are group ids, so two entries sharing a group would keep only the later one; the
        // insertion order keeps the menu's display order for groups().
        Map<Integer, MenuItem> items = new LinkedHashMap<>();
        for (int i = 0; i < menu.size(); i++) {
            items.put(menu.getItem(i).getGroupId(), menu.getItem(i));
        }
        return items;
    }

    /**
     * Group ids in menu order, e.g. [6, 1, 2, 3, 4, 11, 12] for the remote row before it is
     * cached.
     */
    private List<Integer> groups(int row) throws Exception {
        return new ArrayList<>(contextMenu(row).keySet());
    }

    private void select(int row, int group) throws Exception {
        MenuItem item = contextMenu(row).get(group);
        // Fails with the group and row named when the row's menu lacks that entry.
        assertNotNull("entry " + group + " of row " + row, item);
        // Robolectric prepares a managed dialog when it creates it only, a device each time it shows.
        screen.removeDialog(2);
        screen.onContextItemSelected(item);
    }

    /** Selects the entry and waits for what it started, a track-info fetch among it. */
    private void choose(int row, int group) throws Exception {
        select(row, group);
        // pendingTask goes back to null when the started work ends, so this wait covers a
        // track-info fetch as well as shorter actions.
        await(() -> screen.pendingTask == null);
    }

    /** Settles until done, as work in the background ends. */
    private void await(BooleanSupplier done) throws InterruptedException {
        host.settle();
        // At most 41 settles in all; it returns quietly if done never holds, so callers assert the
        // outcome afterwards.
        for (int tries = 0; tries < 40 && !done.getAsBoolean(); tries++) {
            host.settle();
        }
    }

    private String info(int id) {
        // Reads a field of the track-info view the screen keeps after a track-info entry.
        return ((TextView) screen.trackInfoView.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsPlaylistExpandedFirstAndLoadedNext() throws Exception {
        open();
        // A first open has no saved playlist, so the manager expands it; it is then saved to the
        // json file in app storage.
        assertTrue(host.started.contains(MANAGER + "EXPAND"));
        assertEquals(PlaylistStatus.SAVED, Audio472675_PlaylistManager.readStatus(screen));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Sample", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(screen.getFileStreamPath("Audio472675_playlist.json").exists());

        // Only the in-memory playlist is dropped; the json file stays, so the second open must
        // LOAD it instead of expanding again.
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
        // While paused, the blink helpers report blinking with the screen shown but not after it
        // is left.
        assertFalse(blinksWhenLeft());
        assertTrue(blinks());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(1, current());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals(0, current());

        // A row click plays that row; row 2 is the live stream titled Live.
        list().getChildAt(2).performClick();
        host.settle();
        assertEquals(2, current());
        assertEquals("Live", text(R.id.track_title));

        click(R.id.play);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The duration of 60000 ms sets both the seek bar maximum and the total label.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        // 5.5 s of playback shows as whole seconds, 5500 ms giving 0:05.
        host.play(5500);
        assertEquals("0:05", text(R.id.time_current));

        // fromUser is true, so the change seeks the service to 30000 ms, shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        menu(R.id.stop);
        // The AutoPlayTrack extra names a row index; 1 starts row 1 on open, and a rotation must
        // not start it again.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals(1, current());
        assertFalse(rotationPlaysLaunchTrackAgain());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreStored() throws Exception {
        open();
        // Each indicator tap toggles its mode, toasts it and stores the enum name in preferences;
        // the menu entries then set a mode directly.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE.name(), pref("PLAYLIST_MODE"));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK.name(), pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS.name(), pref("REPEAT_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL.name(), pref("PLAYLIST_MODE"));
    }

    @Test
    public void optionsMenuSharesRefreshesAndStops() throws Exception {
        open();
        // Before anything plays, goto has no current track to show.
        assertTrue(gotoSaysNoCurrentTrack());
        click(R.id.play);
        assertFalse(gotoSaysNoCurrentTrack());
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Sample"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Clears the EXPAND recorded by open() so that only refresh can account for it.
        host.started.clear();
        menu(R.id.refresh);
        assertTrue(host.started.contains(MANAGER + "EXPAND"));
        assertEquals(3, list().getAdapter().getItemCount());

        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // Maps every asset file descriptor to the key "asset", so row 0's metadata can be
        // registered under a plain name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        open();
        choose(0, 6);
        // The tagged title Tagged wins over the playlist's Sample, and the description still comes
        // from the playlist.
        assertEquals("Tagged", info(R.id.title_text));
        assertEquals("Someone", info(R.id.artist_text));
        assertEquals("A short sample in the app", info(R.id.description_text));

        choose(1, 6);
        // Row 1 has only an album tag, so the playlist title Track stays and the empty artist
        // field is hidden.
        assertEquals("Track", info(R.id.title_text));
        assertEquals("Album", info(R.id.album_text));
        assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.artist_text).getVisibility());

        // Only the live stream is fetched over the network; rows 0 and 1 get their tags from the
        // metadata retriever shadow.
        serve();
        choose(2, 6);
        assertEquals("Live", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(info(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_max_listeners, 32)));

        // After a rotation the asset's track info still carries its tag.
        assertEquals("Tagged", assetInfoTitleAfterRotation());
    }

    @Test
    public void aFailingStreamIsReportedAndRemembered() throws Exception {
        open();
        // Row 2's uri is kept here and put back after the cancellation helper has run.
        String uri = item(2).uri;
        // Cancelling a fetch that is under way must not show a failure.
        assertFalse(cancelledTrackInfoShowsFailure(() -> {
            select(2, 6);
            host.settle();
            return screen.pendingTask;
        }));
        item(2).uri = uri;
        // No server is running, so the stream fetch fails; the toast shows and the failing stream
        // URL is kept in lastBadHtml.
        choose(2, 6);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:8000/stream/audio_sample.wav", screen.lastBadHtml);

        int toasts = ShadowToast.shownToastCount();
        // The second try shows no new toast: the remembered bad URL is skipped, and the playlist's
        // own title and description show with the stream panel hidden.
        choose(2, 6);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("Live", info(R.id.title_text));
        assertEquals("A live stream", info(R.id.description_text));
        assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package, the answer the system
        // settings page would give.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    private void assertSoundSet(int type) throws InterruptedException {
        // The sound is set off the main thread, so this waits for the URI and fails if it never
        // appears.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundAndShareFromTheContextMenu() throws Exception {
        // Sets up the LegacyMediaStore provider under the MediaStore authority, mounts external
        // storage and grants the write permission, so a chosen track can be stored and made a
        // sound.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Errored means no write-settings access, so the first sound choice has to ask for it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        // Without write-settings access the screen asks for it on the system page of this app.
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Uri.parse("package:com.dev.app.georg.alrassi"), settings.intent.getData());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With access now allowed, the screen finishes the ringtone that was pending when the
        // result comes back.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE);
        choose(0, 2);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION);
        choose(0, 3);
        assertSoundSet(RingtoneManager.TYPE_ALARM);
        // Row 2 is a live stream, which cannot become a sound, so only a toast names the alarm
        // sound.
        choose(2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        choose(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For row 1 the shared text joins the title and its URI.
        assertEquals(screen.getString(R.string.listening_to, "Track " + TRACK),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadPlayRewindAndDeleteACachedTrack() throws Exception {
        serve();
        // Kept so that tests can check the cache state and the copy's path for TRACK.
        AudioCacheService cache = host.service(AudioCacheService.class);
        open();
        // An uncached remote row offers 11 and 12; the live row 2 offers no 12.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), groups(1));
        assertFalse(groups(2).contains(12));

        // Group 12 downloads without playing, and the wait lasts until the cache reports TRACK
        // stored.
        choose(1, 12);
        await(() -> cache.isCached(TRACK));
        File copy = new File(cache.getFilePath(TRACK));
        assertTrue(copy.exists());
        // Once cached, 11 and 12 give way to 14, 16, 17, 18 and 19, which play, pause, stop,
        // rewind and delete the copy.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 16, 17, 18, 19), groups(1));

        // The tests below check that 14 plays, 16 pauses, 18 rewinds to position 0 and 17 stops.
        choose(1, 14);
        assertTrue(service.isPlaying());
        assertEquals(1, current());
        host.play(5000);
        choose(1, 16);
        assertTrue(service.isPaused());
        choose(1, 18);
        assertEquals(0, service.getPosition());
        choose(1, 17);
        assertTrue(service.isStopped());

        // Group 19 deletes the copy, so the row offers downloading again.
        choose(1, 19);
        await(() -> !copy.exists());
        assertFalse(copy.exists());
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12), groups(1));
    }

    @Test
    public void downloadAndPlayTheCacheSyncAndStopDownload() throws Exception {
        serve();
        AudioCacheService cache = host.service(AudioCacheService.class);
        open();
        // Group 11 downloads and then plays, so the wait is on playback, which starts only after
        // the copy is stored.
        choose(1, 11);
        await(() -> service.isPlaying());
        assertTrue(cache.isCached(TRACK));
        assertEquals(1, current());

        // A download whose file went away is offered again once the screen syncs its cache.
        assertTrue(new File(cache.getFilePath(TRACK)).delete());
        open();
        // Reopening synced the cache with storage, so the deleted file is no longer counted as
        // cached.
        assertFalse(cache.isCached(TRACK));
        assertTrue(groups(1).contains(11));

        // select does not wait, so the download is still running and the menu offers 13 in place
        // of 11 and 12.
        select(1, 12);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 13), groups(1));
        choose(1, 13);
        // Group 13 stops the download by starting FileDownloader's CANCEL action.
        assertTrue(host.started.contains("com.dev.app.georg.alrassi.FileDownloader.action.CANCEL"));
    }
}
