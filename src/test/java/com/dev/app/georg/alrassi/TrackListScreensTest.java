/*
 * Runs the same tests over three TrackListActivity screens. Before each test, the three playlist
 * managers' static playlists are cleared, a ScreenHost is created to run the services the screen
 * starts, and the screen is opened. The tests check which manager actions an open starts, the rows
 * shown, and the track-info dialog for an asset, a remote file and a live stream. A last test
 * checks a stream whose status page fails.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The three screens without a player: their playlist and a row's track info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackListScreensTest {

    /**
     * The name pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{Audio472665.class}, new Object[]{Audio472674.class},
                new Object[]{Audio472677.class});
    }

    private final Class<? extends TrackListActivity> type;
    private final String manager;
    private ScreenHost host;
    private ActivityController<? extends TrackListActivity> controller;
    private TrackListActivity screen;
    private StubServer server;

    public TrackListScreensTest(Class<? extends TrackListActivity> type) {
        this.type = type;
        // For Audio472665, for example, this gives
        // "com.dev.app.georg.alrassi.Audio472665.PlaylistManager.action.", to which LOAD or EXPAND
        // is appended.
        manager = "com.dev.app.georg.alrassi." + type.getSimpleName() + ".PlaylistManager.action.";
    }

    @Before
    public void setUp() throws Exception {
        // These are static, so a playlist left by an earlier screen or test would otherwise still
        // be current.
        Audio472665_PlaylistManager.setCurrentPlaylist(null);
        Audio472674_PlaylistManager.setCurrentPlaylist(null);
        Audio472677_PlaylistManager.setCurrentPlaylist(null);
        host = new ScreenHost();
        open();
    }

    @After
    public void tearDown() {
        close();
        if (server != null) {
            server.stop();
        }
        // Clears the file-descriptor transform one test installs, so later tests see data sources
        // as they are.
        DataSource.reset();
    }

    /** Closes the screen, so its receivers hear no later test's broadcasts. */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private void open() throws InterruptedException {
        close();
        // setup() takes the activity through create, start and resume. settle() then runs the
        // services it started.
        controller = Robolectric.buildActivity(type).setup();
        host.settle();
        screen = controller.get();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String row(int index) {
        // Reads the child at this position among the laid-out rows, which the tests treat as the
        // adapter row.
        return ((TextView) list().getChildAt(index).findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses the row and picks its menu's track-info entry, as the user does. */
    private Dialog trackInfo(int index) throws InterruptedException {
        // The long press opens an AlertDialog list, and its first entry asks for the track info.
        list().getChildAt(index).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // Waits for up to 400 × 25 ms until no task is running and no item is still pending,
        // idling the main looper so that results posted there are handled.
        for (int i = 0; i < 400 && (screen.trackInfoTask != null || screen.pendingTrackInfoItem != null); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the info dialog with its OK button. */
    private void ok(Dialog info) throws InterruptedException {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so tests can assert that the dialog left it out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsTracksExpandedFirstAndLoadedNext() throws Exception {
        // The first open must start LOAD and then EXPAND, in that order, and nothing else.
        assertEquals(Arrays.asList(manager + "LOAD", manager + "EXPAND"), host.started);
        // "Audio472665" becomes "Audio 472665", for example.
        assertEquals(type.getSimpleName().replace("Audio", "Audio "), screen.getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Sample", row(0));
        assertTrue(screen.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());

        // With the current playlist cleared, reopening must start only LOAD, yet still show all
        // three rows.
        screen.setCurrentPlaylist(null);
        host.started.clear();
        open();
        assertEquals(Arrays.asList(manager + "LOAD"), host.started);
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Live", row(2));
    }

    /** Points the remote rows at a stub server on a free port (the arrays name port 8000). */
    private void serve() throws Exception {
        server = new StubServer(new File("src/main/assets"), 0);
        // Rows 1 and 2 are rewritten in place to point at this server.
        screen.playlist.getItem(1).uri = server.url("audio_sample.wav");
        screen.playlist.getItem(2).uri = server.url("stream/audio_sample.wav");
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        serve();
        // Every file-descriptor data source is reported as "asset", so the tags added under that
        // key reach row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(server.url("audio_sample.wav"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");

        Dialog info = trackInfo(0);
        assertEquals("Sample", text(info, R.id.title_text));
        assertEquals("Singer", text(info, R.id.artist_text));
        assertEquals("A short sample in the app", text(info, R.id.description_text));
        ok(info);

        info = trackInfo(1);
        assertEquals("Track", text(info, R.id.title_text));
        assertEquals("Record", text(info, R.id.album_text));
        // The remote row has only an album tag, so the artist field is hidden.
        assertEquals(null, text(info, R.id.artist_text));
        ok(info);

        info = trackInfo(2);
        assertTrue(info.isShowing());
        assertTrue(text(info, R.id.title_text).startsWith("Live"));
        String status = text(info, R.id.shoutcast_text);
        // The stream row's status text must include the formatted max-listeners string with 32.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void failingStreamShowsUnableToGetTrackInfoAndIsSkippedNextTime() throws Exception {
        serve();
        // Stopping the server makes the status request for row 2 fail.
        server.stop();
        trackInfo(2);
        // On failure no dialog with id 3 is created; a toast appears instead.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Not asked again (it would fail again): title and description only.
        Dialog info = trackInfo(2);
        assertTrue(info.isShowing());
        assertEquals("Live", text(info, R.id.title_text));
        assertEquals("A live stream", text(info, R.id.description_text));
        // The status field is hidden on the second request.
        assertEquals(null, text(info, R.id.shoutcast_text));
    }
}
