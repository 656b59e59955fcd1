/*
 * Runs the downloader service alone under Robolectric against a local stub HTTP server and checks
 * the order of the local broadcasts it sends. Each test starts the service with a request intent.
 * waitFor then polls the main looper and returns the action names received so far, stopping once
 * the named one appears. The tests cover a full download with progress, a cancel of a running
 * download, a cancel that names no URI, and a request with no source.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String PREFIX = "com.dev.app.georg.alrassi.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StubServer(folder.newFolder("served"), 0);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent request(String fromUri, String toPath) {
        // Every request carries TO_PATH and TIMESTAMP 1000. FROM_URI is left out when null, which
        // builds the invalid-request case.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        if (fromUri != null) intent.putExtra(PREFIX + "extra.FROM_URI", fromUri);
        intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        intent.putExtra(PREFIX + "extra.TIMESTAMP", 1000L);
        return intent;
    }

    private List<String> waitFor(String last) throws InterruptedException {
        List<String> actions = new ArrayList<>();
        // Up to 400 rounds of 25 ms. The list is rebuilt from all of received each round and is
        // returned even if the name never came, so callers must assert on its content.
        for (int i = 0; i < 400 && !actions.contains(BROADCAST + last); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            actions.clear();
            for (Intent intent : received) actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void downloadsServedFileAndBroadcastsProgress() throws Exception {
        // 3 MiB, or 3145728 bytes, where each byte is its index mod 256; big enough for at least
        // one PROGRESS broadcast between start and end.
        byte[] data = new byte[3 * 1024 * 1024];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Files.write(new File(folder.getRoot(), "served/track.mp3").toPath(), data);
        File target = new File(folder.getRoot(), "track.mp3");

        Robolectric.buildService(FileDownloader.class, request(server.url("track.mp3"), target.getPath()))
                .create().startCommand(0, 1);

        List<String> actions = waitFor("DOWNLOADED");
        // DOWNLOADING must come first and DOWNLOADED last, with PROGRESS somewhere between.
        assertEquals(BROADCAST + "DOWNLOADING", actions.get(0));
        assertTrue(actions.contains(BROADCAST + "PROGRESS"));
        assertEquals(BROADCAST + "DOWNLOADED", actions.get(actions.size() - 1));
        Intent done = received.get(received.size() - 1);
        // The finished broadcast reports the target as an absolute path.
        assertEquals(target.getAbsolutePath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelledDownloadIsReportedAsCancelledNotError() throws Exception {
        // 64 KiB of zeros, requested under stream/ so that the transfer is still running when the
        // cancel is sent.
        Files.write(new File(folder.getRoot(), "served/live.mp3").toPath(), new byte[64 * 1024]);
        String uri = server.url("stream/live.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class,
                request(uri, new File(folder.getRoot(), "live.mp3").getPath())).create().startCommand(0, 1);
        waitFor("DOWNLOADING");

        Intent cancel = new Intent("com.dev.app.georg.alrassi.FileDownloader.action.CANCEL");
        cancel.putExtra(PREFIX + "extra.FROM_URI", uri);
        // The cancel names the download by its source URI and reaches the same service instance as
        // start id 2.
        controller.withIntent(cancel).startCommand(0, 2);

        List<String> actions = waitFor("CANCELLED");
        // After the first CANCELLED the test waits 2 s more and collects again, so a late ERROR or
        // DOWNLOADED from the cancelled transfer would still be caught.
        Thread.sleep(2000);
        actions = waitFor("CANCELLED");
        assertTrue(actions.contains(BROADCAST + "CANCELLED"));
        assertFalse(actions.contains(BROADCAST + "ERROR"));
        assertFalse(actions.contains(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void cancelWithOnlyTheActionIsReported() throws Exception {
        // Only the cancel action, with no URI and nothing running; CANCELLED must still be the
        // first broadcast.
        Robolectric.buildService(FileDownloader.class, new Intent(PREFIX + "FileDownloader.action.CANCEL"))
                .create().startCommand(0, 1);

        assertEquals(BROADCAST + "CANCELLED", waitFor("CANCELLED").get(0));
    }

    @Test
    public void requestWithoutSourceUriIsAnError() throws Exception {
        // No FROM_URI, and the target is the temporary folder itself.
        Robolectric.buildService(FileDownloader.class, request(null, folder.getRoot().getPath()))
                .create().startCommand(0, 1);

        List<String> actions = waitFor("ERROR");
        assertEquals(BROADCAST + "ERROR", actions.get(actions.size() - 1));
        assertEquals("Invalid parameters", received.get(received.size() - 1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }
}
