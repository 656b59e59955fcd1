package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.provider.MediaStore;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio472679Test {

    private static final String MANAGER = "com.dev.app.georg.alrassi.Audio472679.PlaylistManager.action.";

    private ScreenHost host;
    private ActivityController<Audio472679> controller;
    private Audio472679 screen;
    private AudioService service;

    @Before
    public void setUp() {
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

    private Audio472679 open(Intent intent) throws InterruptedException {
        close();
        controller = Robolectric.buildActivity(Audio472679.class, intent).setup();
        host.settle();
        screen = controller.get();
        return screen;
    }

    private Audio472679 open() throws InterruptedException {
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
        assertEquals(PlaylistStatus.SAVED, Audio472679_PlaylistManager.readStatus(screen));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Sample", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(screen.getFileStreamPath("Audio472679_playlist.json").exists());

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
    public void shuffleAndRepeatAreStoredAndShownAgain() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(ShadowToast.getTextOfLatestToast(), screen.getString(R.string.audio_shuffle_is_on));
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
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Opens a row's context menu and picks the entry of the given group. */
    private void contextMenu(int row, int group) throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                // Track info is fetched in the background behind the progress dialog.
                host.settleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                        || !ShadowDialog.getLatestDialog().isShowing());
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfAssetRemoteFileAndLiveStream() throws Exception {
        StubServer server = new StubServer(new File("src/main/assets"), 8000);
        try {
            open();
            contextMenu(0, 6);
            assertEquals("Sample", dialogText(R.id.title_text));
            assertEquals("A short sample in the app", dialogText(R.id.description_text));

            String remote = screen.getResources().getStringArray(R.array.Audio472679_track_files)[1];
            ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            contextMenu(1, 6);
            assertEquals("Track", dialogText(R.id.title_text));
            assertEquals("Artist", dialogText(R.id.artist_text));

            contextMenu(2, 6);
            String stream = dialogText(R.id.shoutcast_text);
            assertTrue(stream, stream.contains(screen.getString(R.string.metadata_current_listeners, 0, 32)));
            assertTrue(stream, stream.contains(screen.getString(R.string.metadata_bitrate, 26214)));

            controller.recreate();
            host.settle();
            screen = controller.get();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Live", dialogText(R.id.title_text).split("\\n")[0]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void failingStreamIsRememberedAndNotAskedAgain() throws Exception {
        open();
        contextMenu(2, 6);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getResources().getStringArray(R.array.Audio472679_track_files)[2], screen.lastBadHtml);

        ShadowToast.reset();
        contextMenu(2, 6);
        assertEquals("Live", dialogText(R.id.title_text));
        assertEquals("A live stream", dialogText(R.id.description_text));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** The user's answer on the system's write-settings screen. */
    private void setCanWrite(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void tracksBecomeRingtoneNotificationAndAlarmSound() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        setCanWrite(false);
        contextMenu(0, 1);
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        assertEquals("package:com.dev.app.georg.alrassi", request.getDataString());
        setCanWrite(true);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        host.settle();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        contextMenu(0, 2);
        contextMenu(0, 3);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);

        contextMenu(2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesTheTrackOrTheAppName() throws Exception {
        open();
        contextMenu(1, 4);
        assertEquals(screen.getString(R.string.listening_to, "Track http://127.0.0.1:8000/audio_sample.wav"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AudioItem item = (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1);
        item.title = null;
        item.uri = null;
        contextMenu(1, 4);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsPlaylistAndState() throws Exception {
        open();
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
}
