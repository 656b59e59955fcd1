/*
 * Robolectric tests that drive the Audio472669 screen through its playlist manager, player
 * buttons, seek bar, options menu, track info dialog, ringtone setting and download cache. Each
 * test opens the screen, acts on it through the views, menus or context menu, then lets the host
 * settle its loopers and services before asserting. The pick and contextItem helpers reach a row's
 * context entries by title and wait for any pending info task. A StubServer serves src/main/assets
 * over HTTP, so remote files and live streams come from local files.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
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

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio472669Test extends ScreenTest<Audio472669> {

    public Audio472669Test() {
        super(Audio472669.class);
    }

    private static final String MANAGER = "com.dev.app.georg.alrassi.Audio472669.PlaylistManager.action.";

    @Before
    public void setUp() {
        // Clearing the static current playlist makes each test's first open find none in memory,
        // so the screen asks its manager instead of reusing a list left by an earlier test.
        Audio472669_PlaylistManager.setCurrentPlaylist(null);
    }

    @Override
    String pref(String key) {
        // Shuffle and repeat modes are read back from the screen's preferences by key, as enum
        // names.
        return screen.getSharedPreferences("com.dev.app.sample.player.AudioActivity", 0).getString(key, null);
    }

    /** Long-clicks a row and picks the entry with the given title from its context menu. */
    private void pick(int row, int title) throws InterruptedException {
        list().getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric the long-click context menu is the latest dialog, an AlertDialog whose
        // list holds the entries.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Entries are matched by their text, so the helper does not depend on where an entry
            // sits in the menu.
            if (menu.getListView().getAdapter().getItem(i).toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(title));
    }

    /** Picks the entry, then waits for the answer of the info tasks, which work on their own thread. */
    private void contextItem(int row, int title) throws InterruptedException {
        pick(row, title);
        // The info tasks finish on their own thread, so one settle can return before their answer
        // reaches the main looper; settling repeats until the screen clears pendingTask.
        while (screen.pendingTask != null) {
            host.settle();
        }
    }

    /** The text of a view of the info dialog, or null where it is hidden. */
    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so asserting null checks that the dialog left that section
        // out.
        return dialog.isShowing() && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsPlaylistExpandedFirstAndLoadedNext() throws Exception {
        open(null);
        assertEquals(PlaylistStatus.SAVED, Audio472669_PlaylistManager.getStatus(screen));
        // Three rows: row 0 is the asset "Sample", row 1 the file "Track", row 2 the live stream
        // "Live".
        assertEquals(3, list().getAdapter().getItemCount());
        assertTrue(screen.getFileStreamPath("Audio472669_playlist.json").exists());

        // With the saved file fresh and no playlist in memory, the second open must load it rather
        // than expand the arrays again.
        Audio472669_PlaylistManager.setCurrentPlaylist(null);
        host.started.clear();
        open(null);
        assertTrue(host.started.contains(MANAGER + "LOAD"));
        assertFalse(host.started.contains(MANAGER + "EXPAND"));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void buttonsRowsSeekBarAndAutoPlayTrackPlay() throws Exception {
        open(null);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(0, current());
        assertEquals("Sample", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // TimeFormat turns 60000 ms into "1:00"; after host.play(5500), 5500 / 1000 is 5 whole
        // seconds, so the label reads "0:05".
        assertEquals("1:00", text(R.id.time_total));
        host.play(5500);
        assertEquals("0:05", text(R.id.time_current));
        // Passing fromUser true makes the change count as a user seek, which moves playback to
        // 30000 ms, shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertFalse(blinksWhenLeft());
        assertTrue(blinks());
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
        // The AutoPlayTrack extra of 1 starts row 1 playing as soon as the screen opens.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals(1, current());
        assertFalse(rotationPlaysLaunchTrackAgain());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() throws Exception {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE.name(), pref("PLAYLIST_MODE"));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK.name(), pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS.name(), pref("REPEAT_MODE"));

        open(null);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL.name(), pref("PLAYLIST_MODE"));
    }

    @Test
    public void optionsMenuSharesRefreshesAndStops() throws Exception {
        open(null);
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
    public void trackInfoForStreamAFailingStreamAssetAndRemoteFile() throws Exception {
        open(null);
        // Cancelling the progress dialog while a stream's status page is fetched must not end in
        // the failure toast.
        assertFalse(cancelledTrackInfoShowsFailure(() -> {
            pick(2, R.string.audio_context_menu_track_info);
            return screen.pendingTask;
        }));
        Playlist playlist = Audio472669_PlaylistManager.getCurrentPlaylist();
        StubServer server = new StubServer(new File("src/main/assets"), 0);
        // StreamMetadataTask asks /7.html on the stream's own host and port, so pointing row 2 at
        // the stub server makes it answer the status page.
        playlist.getItem(2).uri = server.url("stream/audio_sample.wav");
        contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals("Live", info(R.id.title_text));
        // An online status line means the page parsed and its status field was not 0.
        assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

        // With the server stopped the connection fails, the failure toast shows and the stream's
        // uri is kept in lastBadHtml.
        server.stop();
        contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(playlist.getItem(2).uri, screen.lastBadHtml);
        // The same uri is not asked again: the dialog shows the title alone and hides the status
        // section.
        contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals("Live", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text));

        contextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Sample", info(R.id.title_text));
        assertEquals("A short sample in the app", info(R.id.description_text));

        // The shadow retriever answers the artist tag for row 1's uri, which the file info task
        // reads.
        ShadowMediaMetadataRetriever.addMetadata(playlist.getItemUri(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        contextItem(1, R.string.audio_context_menu_track_info);
        assertEquals("Track", info(R.id.title_text));
        assertEquals("Ann", info(R.id.artist_text));

        assertEquals("Sample", assetInfoTitleAfterRotation());
    }

    private boolean soundSet(int type) throws InterruptedException {
        // SetRingtoneService works on its own thread, so the default sound is polled for up to 20
        // settles before the answer counts.
        for (int i = 0; i < 20 && RingtoneManager.getActualDefaultRingtoneUri(screen, type) == null; i++) host.settle();
        return RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null;
    }

    @Test
    public void ringtoneNotificationAlarmAndShareFromTheContextMenu() throws Exception {
        // A MediaStore provider and mounted storage let the service copy the file and insert it;
        // without a provider the insert would fail and the sound would stay unset.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        contextItem(0, R.string.audio_context_menu_ringtone);
        assertTrue(soundSet(RingtoneManager.TYPE_RINGTONE));

        // With the permission denied no sound is set; the screen asks for it with request code 2
        // and sets the sound once the grant comes back.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(0, R.string.audio_context_menu_notification_sound);
        assertFalse(soundSet(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(soundSet(RingtoneManager.TYPE_NOTIFICATION));

        // A live stream row cannot become a sound; the toast names the kind that was asked for.
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertTrue(soundSet(RingtoneManager.TYPE_ALARM));

        contextItem(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Sample"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private CacheItem.CacheState cacheState(String uri, CacheItem.CacheState awaited) throws InterruptedException {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Cache changes come from AudioCacheService on its own thread, so the state is polled for
        // up to 20 settles; the state returned may still differ from the awaited one.
        for (int i = 0; i < 20 && cache.getItem(uri).state != awaited; i++) host.settle();
        return cache.getItem(uri).state;
    }

    @Test
    public void downloadPlayRewindDeleteAndStopDownloadOfACachedTrack() throws Exception {
        StubServer server = new StubServer(new File("src/main/assets"), 0);
        open(null);
        AudioItem track = Audio472669_PlaylistManager.getCurrentPlaylist().getItem(1);
        // Row 1 is pointed at the stub server so its download has something to fetch.
        track.uri = server.url("audio_sample.wav");
        contextItem(1, R.string.Audio472669_download);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheState(track.uri, CacheItem.CacheState.DOWNLOADED));

        contextItem(1, R.string.Audio472669_play);
        assertTrue(service.isPlaying());
        assertEquals(1, current());
        host.play(5500);
        contextItem(1, R.string.Audio472669_rewind);
        // After 5.5 s of playback, rewinding must bring the position under 1000 ms.
        assertTrue(service.getPosition() < 1000);
        contextItem(1, R.string.Audio472669_pause);
        assertTrue(service.isPaused());
        contextItem(1, R.string.Audio472669_stop);
        assertTrue(service.isStopped());

        contextItem(1, R.string.Audio472669_delete);
        // Deleting the download returns the track to READY, ready to be fetched again.
        assertEquals(CacheItem.CacheState.READY, cacheState(track.uri, CacheItem.CacheState.READY));
        contextItem(1, R.string.Audio472669_download_and_play);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheState(track.uri, CacheItem.CacheState.DOWNLOADED));
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals(1, current());

        // An endless file stays downloading until it is stopped.
        track.uri = server.url("stream/audio_sample.wav");
        // Under the stream path the server keeps sending, so the download cannot finish on its
        // own.
        contextItem(1, R.string.Audio472669_download);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cacheState(track.uri, CacheItem.CacheState.DOWNLOADING));
        contextItem(1, R.string.Audio472669_stop_download);
        assertEquals(CacheItem.CacheState.CANCELLED, cacheState(track.uri, CacheItem.CacheState.CANCELLED));
        // Stopping the server ends the endless file the cancelled download was reading.
        server.stop();
    }
}
