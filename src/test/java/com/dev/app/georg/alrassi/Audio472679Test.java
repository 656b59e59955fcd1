/*
 * Robolectric tests for the Audio472679 screen, covering playback controls, the seek bar, shuffle
 * and repeat, sharing, track info, sounds, rotation and the download cache. Context entries are
 * found by their title string in a ContextMenuBuilder filled from the row view, and are passed to
 * onContextItemSelected before a single settle. Stub servers start on a free port (0), and rows 1
 * or 2 are pointed at URLs from server.url. serveAndOpen also installs a media info provider that
 * records every data source played into played, so tests can tell whether the cached copy or the
 * URL played. The cache variant of select settles until row 1's cache item reaches a given
 * CacheState.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio472679Test extends ScreenTest<Audio472679> {

    public Audio472679Test() {
        super(Audio472679.class);
    }

    /**
     * Prefix of the playlist manager's actions in host.started; EXPAND means a first expansion,
     * LOAD a load of the saved playlist.
     */
    private static final String MANAGER = "com.dev.app.georg.alrassi.Audio472679.PlaylistManager.action.";

    /**
     * Every data source the MediaPlayer shadow was asked about, in order; filled only once
     * serveAndOpen has installed the provider.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Test
    public void opensWithItsPlaylistExpandedFirstAndLoadedNext() throws Exception {
        open();
        assertEquals(PlaylistStatus.SAVED, Audio472679_PlaylistManager.readStatus(screen));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Sample", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(screen.getFileStreamPath("Audio472679_playlist.json").exists());

        // Drops only the static in-memory playlist; the saved json remains, so the next open must
        // LOAD.
        Audio472679_PlaylistManager.setCurrentPlaylist(null);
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
        assertTrue(blinks());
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
        // The extra is a row index: 1 plays row 1 on open, and a rotation must not start it again.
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
        // The 60000 ms duration sets the seek bar maximum and the total label to 1:00.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        // 5500 ms played shows as whole seconds, 0:05.
        host.play(5500);
        assertEquals("0:05", text(R.id.time_current));

        // A change from the user (true) seeks the service to 30000 ms, shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreStoredAndShownAgain() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(ShadowToast.getTextOfLatestToast(), screen.getString(R.string.audio_shuffle_is_on));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK.name(), pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS.name(), pref("REPEAT_MODE"));

        // The modes come back from preferences on a new open; onPrepareOptionsMenu is run by hand
        // so the check marks reflect them.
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

        // Clears what open() recorded, so only refresh can account for EXPAND.
        host.started.clear();
        menu(R.id.refresh);
        assertTrue(host.started.contains(MANAGER + "EXPAND"));
        assertEquals(3, list().getAdapter().getItemCount());

        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    /** Picks a row's track-info entry and waits for the info fetched behind the progress dialog. */
    private void trackInfo(int row) throws InterruptedException {
        // Robolectric prepares a managed dialog only when it creates it, so the last info dialog goes first.
        screen.removeDialog(2);
        select(row, R.string.audio_context_menu_track_info);
        // The fetch ends when the latest dialog is no longer a showing progress dialog, whether
        // the info dialog replaced it or it was dismissed.
        host.settleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    private AudioItem row(int row) {
        // The adapter's own item, so changes to uri or title take effect on the row.
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfAssetRemoteFileAndLiveStream() throws Exception {
        open();
        // Port 0 picks a free port; row 2 is redirected to the server's endless stream path.
        server = new StubServer(new File("src/main/assets"), 0);
        row(2).uri = server.url("stream/audio_sample.wav");
        trackInfo(0);
        assertEquals("Sample", dialogText(R.id.title_text));
        assertEquals("A short sample in the app", dialogText(R.id.description_text));

        // Metadata is keyed by row 1's URI string, so an artist tag shows beside the playlist
        // title.
        ShadowMediaMetadataRetriever.addMetadata(row(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        trackInfo(1);
        assertEquals("Track", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));

        trackInfo(2);
        String stream = dialogText(R.id.shoutcast_text);
        // The stream reports 0 of 32 listeners and a bitrate of 26214.
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_current_listeners, 0, 32)));
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_bitrate, 26214)));

        // After recreation the info dialog is showing again with the fetched stream data.
        controller.recreate();
        host.settle();
        screen = controller.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 26214)));
    }

    @Test
    public void failingStreamIsRememberedAndNotAskedAgain() throws Exception {
        open();
        // Cancelling the fetch under way must not show a failure; the lambda returns the task the
        // helper works on.
        assertFalse(cancelledTrackInfoShowsFailure(() -> {
            screen.removeDialog(2);
            select(2, R.string.audio_context_menu_track_info);
            return screen.trackInfoTask;
        }));
        // Started and stopped again, so its URL refuses connections and row 2's fetch fails.
        StubServer gone = new StubServer(new File("src/main/assets"), 0);
        row(2).uri = gone.url("stream/audio_sample.wav");
        gone.stop();
        trackInfo(2);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(row(2).uri, screen.lastBadHtml);

        // Reset so that a count of zero proves the second try toasts nothing.
        ShadowToast.reset();
        // The URL is remembered as bad, so this try shows the playlist's own title and description
        // without fetching.
        trackInfo(2);
        assertEquals("Live", dialogText(R.id.title_text));
        assertEquals("A live stream", dialogText(R.id.description_text));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** The user's answer on the system's write-settings screen. */
    private void setCanWrite(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Errored is how a denied write-settings access is set here.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** SetRingtoneService works on its own thread: waits for the sound of that type to be set. */
    private void assertSoundSet(int type) throws InterruptedException {
        // Waits up to the helper's limit, then fails if that sound type is still unset.
        host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
    }

    @Test
    public void tracksBecomeRingtoneNotificationAndAlarmSound() throws Exception {
        // Sets up the LegacyMediaStore provider under the MediaStore authority, with storage
        // mounted and writable, so a track can be stored and made a sound.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        setCanWrite(false);
        select(0, R.string.audio_context_menu_ringtone);
        // Without write access, choosing a sound first shows a dialog explaining the request.
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The positive button opens the system write-settings page for this package and waits for
        // its result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        assertEquals("package:com.dev.app.georg.alrassi", request.getDataString());
        setCanWrite(true);
        // Access is allowed before the result returns, so the pending ringtone is set then.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE);

        // Access now holds, so the notification and alarm sounds are set without another prompt.
        select(0, R.string.audio_context_menu_notification_sound);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION);
        select(0, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(RingtoneManager.TYPE_ALARM);

        // Row 2 is a live stream, which cannot be a sound; only a toast names the alarm sound.
        select(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesTheTrackOrTheAppName() throws Exception {
        open();
        select(1, R.string.audio_context_menu_share);
        // For row 1 the shared text is its title followed by its URI.
        assertEquals(screen.getString(R.string.listening_to, "Track http://127.0.0.1:8000/audio_sample.wav"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // With neither a title nor a URI, the app's name is shared instead.
        row(1).title = null;
        row(1).uri = null;
        select(1, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsPlaylistAndState() throws Exception {
        open();
        // A row click plays row 1; after recreation the list, the title, the pause button and the
        // row's activated state all remain.
        list().getChildAt(1).performClick();
        host.settle();
        controller.recreate();
        host.settle();
        screen = controller.get();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(list().getChildAt(1).isActivated());
    }

    /**
     * Row 1's URL on the stub server, set by serve(path) and used as the cache key.
     */
    private String track;
    private AudioCacheService cache;

    /**
     * Opens the screen with the stub server serving the app's assets on a free port, where the
     * playlist's remote track (row 1) is pointed; records what plays.
     */
    private void serveAndOpen() throws Exception {
        // The screen opens first because serve(path) edits an adapter item that exists only once
        // the playlist is shown.
        open();
        cache = host.service(AudioCacheService.class);
        server = new StubServer(new File("src/main/assets"), 0);
        serve("audio_sample.wav");
        // Any source gets a 60000 ms duration, and each one is logged to played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    private void serve(String path) {
        // The URL carries the free port, and row 1's uri is replaced so its downloads and plays go
        // to the server.
        track = server.url(path);
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).uri = track;
    }

    /** The entry of a row's context menu with that title, as a long press builds it; null if absent. */
    private MenuItem entry(int row, int title) {
        // Filled from the row view as a long press would fill it; the title is compared with the
        // string resource's text.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) return menu.getItem(i);
        }
        return null;
    }

    private void select(int row, int title) throws InterruptedException {
        // A single settle is enough for actions that finish at once; downloads use the waiting
        // variant below.
        screen.onContextItemSelected(entry(row, title));
        host.settle();
    }

    /** Selects a cache entry of row 1, then settles until the track has that state: a download takes its time. */
    private void select(int title, CacheItem.CacheState until) throws InterruptedException {
        select(1, title);
        // At most 40 settles until row 1's cache item reaches the wanted state; it gives up
        // quietly, leaving the callers' assertions to fail.
        for (int i = 0; i < 40 && cache.getItem(track).state != until; i++) host.settle();
        // One more settle, so the row and menu catch up with the state just reached.
        host.settle();
    }

    private boolean shownSaved(int row) {
        // The row's saved marker is visible only when the cache holds the track.
        return list().getChildAt(row).findViewById(R.id.row_saved).getVisibility() == View.VISIBLE;
    }

    private DataSource lastPlayed() {
        // The source played last, e.g. the cached file path after a download-and-play.
        return played.get(played.size() - 1);
    }

    @Test
    public void downloadStoresTheTrackAndItsRowShowsItSaved() throws Exception {
        serveAndOpen();
        // Only the remote file in row 1 can be downloaded: neither the asset row nor the stream
        // row offers it.
        assertFalse(shownSaved(1));
        assertNull(entry(0, R.string.audio_context_menu_download));
        assertNull(entry(2, R.string.audio_context_menu_download));
        select(R.string.audio_context_menu_download, CacheItem.CacheState.DOWNLOADED);

        // The copy matches the served asset byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio_sample.wav").toPath()),
                Files.readAllBytes(new File(cache.getFilePath(track)).toPath()));
        assertTrue(cache.isCached(track));
        assertTrue(shownSaved(1));
        // A plain download stores the track without playing it.
        assertFalse(service.isPlaying());
    }

    @Test
    public void downloadAndPlayPlaysTheCopyWhenDone() throws Exception {
        serveAndOpen();
        select(R.string.audio_context_menu_download_and_play, CacheItem.CacheState.DOWNLOADED);
        assertTrue(service.isPlaying());
        assertEquals(1, current());
        // The last source played is the local copy, not the remote URL.
        assertEquals(DataSource.toDataSource(cache.getFilePath(track)), lastPlayed());
    }

    @Test
    public void downloadInProgressStops() throws Exception {
        serveAndOpen();
        // The stub's endless stream keeps the download in progress.
        serve("stream/audio_sample.wav");
        // The state is DOWNLOADING while the endless stream is read, and the download entry is not
        // offered again meanwhile.
        select(R.string.audio_context_menu_download, CacheItem.CacheState.DOWNLOADING);
        assertNull(entry(1, R.string.audio_context_menu_download));

        // Stopping leaves the item CANCELLED and uncached, so the download entry comes back.
        select(R.string.audio_context_menu_stop_download, CacheItem.CacheState.CANCELLED);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(track).state);
        assertFalse(cache.isCached(track));
        assertNotNull(entry(1, R.string.audio_context_menu_download));
    }

    @Test
    public void cachedTrackPlaysPausesResumesStopsAndRewinds() throws Exception {
        serveAndOpen();
        select(R.string.audio_context_menu_download, CacheItem.CacheState.DOWNLOADED);
        // Pause is offered only while the cached track plays.
        assertNull(entry(1, R.string.audio_context_menu_pause));
        select(1, R.string.audio_context_menu_play);
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource(cache.getFilePath(track)), lastPlayed());

        host.play(5000);
        select(1, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
        select(1, R.string.audio_context_menu_resume);
        assertTrue(service.isPlaying());
        // A resume keeps the position reached, at least 5000 ms.
        assertTrue(service.getPosition() >= 5000);
        select(1, R.string.audio_context_menu_rewind);
        // A rewind puts playback back near the start, under 1000 ms.
        assertTrue(service.getPosition() < 1000);
        select(1, R.string.audio_context_menu_stop);
        assertTrue(service.isStopped());

        // A play starts where the cache keeps the track; a rewind sets that back to the start.
        cache.setPosition(track, 20000);
        select(1, R.string.audio_context_menu_play);
        assertTrue(service.getPosition() >= 20000);
        select(1, R.string.audio_context_menu_rewind);
        // A rewind also resets the position the cache stores for the track to 0.
        assertEquals(0, cache.getItem(track).position);
    }

    @Test
    public void deleteRemovesTheCachedTrack() throws Exception {
        serveAndOpen();
        select(R.string.audio_context_menu_download, CacheItem.CacheState.DOWNLOADED);
        String path = cache.getFilePath(track);
        // A delete leaves the item READY: the file is gone, the row is no longer shown as saved,
        // and download is offered again.
        select(R.string.audio_context_menu_delete, CacheItem.CacheState.READY);

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(track));
        assertFalse(shownSaved(1));
        assertNotNull(entry(1, R.string.audio_context_menu_download));
    }
}
