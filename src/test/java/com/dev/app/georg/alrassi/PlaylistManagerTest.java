/*
 * Runs each screen's PlaylistManager IntentService, repeating every test for each suffix listed in
 * screens. It checks the manager's broadcasts and its static current playlist. The class,
 * broadcast actions, file name and resource arrays are all built from the screen name, and the
 * static playlist is read and set by reflection. start builds one service instance and delivers
 * the given intents to it in order. waitFor polls the main looper until the named broadcast
 * arrives.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each screen's PlaylistManager, started with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String APP = "com.dev.app.georg.alrassi.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio4726{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each suffix joins Audio4726 to form a screen name, for example Audio472665.
        for (String nn : "65 69 70 72 74 75 77 79".split(" ")) screens.add(new Object[]{nn});
        return screens;
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final List<Intent> received = new ArrayList<>();
    private Context context;

    public PlaylistManagerTest(String nn) throws ClassNotFoundException {
        screen = "Audio4726" + nn;
        // Class.forName throws, failing the run, if a listed screen has no manager class.
        manager = Class.forName(APP + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(broadcast(name));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private String broadcast(String name) {
        // Broadcast actions are namespaced per screen, so the receiver only hears the manager
        // under test.
        return APP + screen + ".PlaylistManager.broadcast." + name;
    }

    private Intent request(String action) {
        Intent intent = new Intent(APP + screen + ".PlaylistManager.action." + action, null, context, manager);
        // Every request names the screen's playlist file, for example Audio472665_playlist.json.
        return intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    private Intent load(long maxAge) {
        return request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private int array(String part) {
        // Looks up the screen's array by name, for example Audio472665_track_files; getIdentifier
        // returns 0 when no such array exists.
        return context.getResources().getIdentifier(screen + "_track_" + part, "array", context.getPackageName());
    }

    /** As the screen's expandPlaylist: the manager gets a list without tracks, and the array ids. */
    private Intent expand() throws Exception {
        // The trackless playlist is given the screen's id base and AUTOMATIC expand mode. It
        // becomes the manager's current playlist before the intent is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.baseName = screen + "/playlist";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        setCurrentPlaylist(builder.build());
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // invoke is called with a null target because the method is static. The playlist is shared
        // by all instances of that manager, so tests set or clear it themselves.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void start(Intent... intents) {
        // The first intent both builds the service and is delivered as start 1; the rest follow
        // with start ids 2, 3 and so on. IntentService handles them one at a time, in that order.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager, intents[0]).create();
        for (int i = 0; i < intents.length; i++) controller.withIntent(intents[i]).startCommand(0, i + 1);
    }

    private List<String> waitFor(String name) throws InterruptedException {
        List<String> actions = new ArrayList<>();
        // Up to 400 rounds of 10 ms, about 4 seconds. Like the other tests' helpers, it returns
        // the list even if the name never arrived.
        for (int i = 0; i < 400 && !actions.contains(broadcast(name)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            actions.clear();
            for (Intent intent : received) actions.add(intent.getAction());
        }
        return actions;
    }

    private String lastStatus() {
        // STATUS extra of the newest broadcast received.
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsTheScreensTracksAndSavesThemForTheNextLoad() throws Exception {
        // A play that waits for this playlist starts once the manager hands the service its tracks.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // A play that names only a PLAYLIST_ID, with no tracks yet.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_PREFIX + "PLAYLIST_ID", screen + "/playlist"), 0, 1);
        start(expand());
        // Exactly two broadcasts, expanded then saved, because SAVE_AFTER_EXPANDING is set.
        assertEquals(Arrays.asList(broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED")), waitFor("PLAYLIST_SAVED"));
        Playlist expanded = currentPlaylist();
        // The service must hold the very instance the manager expanded, not a copy.
        assertSame(expanded, service.getPlaylist());
        assertEquals(screen + "/playlist", expanded.id);
        // The three URIs must equal the screen's files array, which therefore has exactly three
        // entries.
        assertEquals(Arrays.asList(context.getResources().getStringArray(array("files"))),
                Arrays.asList(expanded.getItemUri(0), expanded.getItemUri(1), expanded.getItemUri(2)));
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).type.isLiveStream());

        // Clearing the static playlist makes the load below come from the saved file. 86400000 ms
        // is 24 hours, so the file just written is fresh.
        setCurrentPlaylist(null);
        received.clear();
        start(load(86400000L));
        assertEquals(Arrays.asList(broadcast("PLAYLIST_LOADED")), waitFor("PLAYLIST_LOADED"));
        Playlist loaded = currentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertTrue(loaded.isSameTrackList(expanded));
    }

    @Test
    public void loadReportsMissingAndStaleFilesAsNotLoaded() throws Exception {
        // No playlist file exists yet, so the load must report NOT_FOUND.
        start(load(86400000L));
        assertEquals(Arrays.asList(broadcast("PLAYLIST_NOT_LOADED")), waitFor("PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", lastStatus());

        // An empty playlist is saved. The 5 ms sleep makes the file older than the 1 ms maximum
        // age used next, so the load must report STALE.
        new Playlist.PlaylistLoader(new Playlist()).save(context, screen + "_playlist.json");
        Thread.sleep(5);
        // Cleared so that lastStatus reads the broadcast of this load only.
        received.clear();
        start(load(1));
        assertEquals(Arrays.asList(broadcast("PLAYLIST_NOT_LOADED")), waitFor("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", lastStatus());
    }

    @Test
    public void cancelledExpandIsReportedOnce() throws Exception {
        // Building the expand intent also sets the trackless playlist as current.
        Intent expand = expand();
        // The save queued behind the expand tells when the expand job is over.
        start(request("CANCEL"), expand, request("SAVE"));
        List<String> actions = waitFor("PLAYLIST_SAVED");
        // The cancelled expand must give exactly one ERROR broadcast, followed by the save.
        assertEquals(Arrays.asList(broadcast("ERROR"), broadcast("PLAYLIST_SAVED")), actions);
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // No tracks may have been added to the current playlist.
        assertEquals(0, currentPlaylist().size());
    }
}
