package com.dev.app.georg.alrassi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** What the tests of the player screens share: the host, the screen they open and close, and look-ups on it. */
abstract class ScreenTest<A extends AndromoActivity> {

    private final Class<A> type;
    ScreenHost host;
    ActivityController<A> controller;
    A screen;
    AudioService service;
    StubServer server;

    ScreenTest(Class<A> type) {
        this.type = type;
    }

    @Before
    public void startHost() {
        host = new ScreenHost();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        close();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Closes the screen, so its receivers hear no later test's broadcasts. */
    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Opens the screen and waits for its playlist: the manager works on its own thread. */
    A open(Intent intent) throws InterruptedException {
        close();
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        host.settle();
        for (int i = 0; i < 20 && list().getChildCount() == 0; i++) {
            host.settle();
        }
        return screen;
    }

    A open() throws InterruptedException {
        return open(null);
    }

    void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        host.settle();
    }

    void menu(int id) throws InterruptedException {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String pref(String key) {
        return screen.getSharedPreferences("com.dev.app.georg.alrassi.AudioActivity", 0).getString(key, null);
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    int current() {
        return service.getPlaylist().getCurrentTrackIndex();
    }

    AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    /** Picks "Go to current track": true when the screen says there is none. */
    boolean gotoSaysNoCurrentTrack() throws InterruptedException {
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        return screen.getString(R.string.no_current_track).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Stops the track that the launch extra played and rotates the screen: true when that track plays again. */
    boolean rotationPlaysLaunchTrackAgain() throws InterruptedException {
        service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
        controller.recreate();
        screen = controller.get();
        host.settle();
        return service.isPlaying();
    }

    /** Leaves the paused screen and comes back: true when its current time went on blinking while it was left. */
    boolean blinksWhenLeft() throws InterruptedException {
        controller.pause().stop();
        boolean blinked = blinks();
        controller.start().resume();
        host.settle();
        return blinked;
    }

    /** True when the current time blinks. */
    boolean blinks() {
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        host.play(500);
        return time.getVisibility() != shown;
    }

    /** Asks for the track info of row 0, an asset, and rotates the screen while it is read: the title then shown. */
    String assetInfoTitleAfterRotation() throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == 6) screen.onContextItemSelected(entry);
        }
        controller.recreate();
        screen = controller.get();
        // As Android restores the progress dialog that was showing: Robolectric's managed dialogs aren't saved.
        screen.showDialog(3);
        host.settleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    /**
     * Asks for the track info of row 2, a live stream whose status page has not answered yet, cancels
     * the progress dialog, then lets the page fail: true when the screen shows the failure toast.
     */
    boolean cancelledTrackInfoShowsFailure(Callable<AsyncTask<?, ?, ?>> askForInfo) throws Exception {
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        item(2).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream/audio_sample.wav";
        AsyncTask<?, ?, ?> task = askForInfo.call();
        ShadowDialog.getLatestDialog().cancel();
        silent.close();
        host.settleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast());
    }
}
