/*
 * Tests the cache service under Robolectric against a local stub HTTP server that serves files
 * from a temporary folder. Commands go in through onStartCommand. The service then starts helper
 * services (a downloader, a saver or a loader), which the test must run itself through runStarted.
 * Results come back as local broadcasts collected in received, and waitFor polls the main looper
 * until the named one shows up. Each test checks those broadcasts, the files on disk, the
 * service's lookup methods and whether foreground mode ended.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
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
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.dev.app.georg.alrassi.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private StubServer server;
    private AudioCacheService service;
    /**
     * 100 KiB, or 102400 bytes, filled in setUp with i * 7 cut to a byte, so a copy that is
     * truncated, zero-filled or out of order fails the byte comparisons.
     */
    private final byte[] data = new byte[100 * 1024];

    @Before
    public void setUp() throws Exception {
        server = new StubServer(folder.newFolder("served"), 0);
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(new File(folder.getRoot(), "served/track.mp3").toPath(), data);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATUS_CHANGE", "ERROR", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every matching broadcast is kept in arrival order and the list is never cleared. So
        // received.get(0) is the test's first broadcast, and waitFor finds the earliest broadcast
        // of a name.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is only created, not started; each test calls onStartCommand on it directly
        // and picks its own start ids.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent command(String action, String uri) {
        // Explicit command for the cache service, for example command("DELETE", uri): the action
        // is AudioCache.action. plus the name, and the source URI goes in FROM_URI.
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    // The host's part: runs the service that the code under test started.
    private ServiceController<? extends Service> runStarted() throws Exception {
        // Takes the oldest start in the shadow's record that has not been read yet. Each call uses
        // one up, so calls must follow the order in which the service started things.
        Intent started = shadowOf(app).getNextStartedService();
        // The class is loaded by name, so the same helper can run a downloader, saver or loader
        // without the test naming it.
        Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        // The controller is returned so a test can deliver more intents to the same running
        // instance.
        return Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    private Intent waitFor(String name) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 seconds. Idling the main looper each round lets
        // broadcasts posted from worker threads reach the receiver before the scan.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(BROADCAST + name)) return intent;
            }
            Thread.sleep(25);
        }
        // Fails the test instead of returning null, so callers can use the result directly.
        throw new AssertionError("no " + name + " broadcast");
    }

    /**
     * Queues the download on the cache service, then runs the downloader it started. Returns the
     * cache path from the TO_PATH extra of the DOWNLOADED broadcast.
     */
    private String download(Intent request) throws Exception {
        service.onStartCommand(request, 0, 1);
        runStarted();
        return waitFor("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
    }

    @Test
    public void downloadIntentStoresFileInCacheAndAutoplays() throws Exception {
        String uri = server.url("track.mp3");
        // A PLAY intent aimed at this service class. A recorded start with this action after the
        // download shows that the autoplay intent was sent.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(PREFIX + "audio.action.PLAY", null, app, AudioCacheService.class), PendingIntent.FLAG_IMMUTABLE);
        String path = download(command("DOWNLOAD", uri).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));

        // The first broadcast of the test must be the status change to QUEUED, sent before the
        // downloader runs.
        assertEquals("QUEUED", received.get(0).getStringExtra(PREFIX + "extra.STATUS"));
        waitFor("DOWNLOADING");
        // The cached copy must equal the served bytes, and the service must report the same path
        // and a DOWNLOADED state for the URI.
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getFilePath(uri));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(PREFIX + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndLeavesNoNotification() throws Exception {
        String uri = server.url("track.mp3");
        String path = download(command("DOWNLOAD", uri));

        // A second request for the same URI, with start id 2, must be answered from the cache with
        // the path already stored.
        service.onStartCommand(command("DOWNLOAD", uri), 0, 2);
        assertEquals(path, waitFor("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        // download already read the downloader's start, so null here means the second request
        // started no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesCachedFile() throws Exception {
        String uri = server.url("track.mp3");
        String path = download(command("DOWNLOAD", uri));

        service.onStartCommand(command("DELETE", uri), 0, 2);
        Intent deleted = waitFor("DELETED");
        assertEquals(uri, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteEndingAfterDestroyIsReported() throws Exception {
        String uri = server.url("track.mp3");
        String path = download(command("DOWNLOAD", uri));

        service.onStartCommand(command("DELETE", uri), 0, 2);
        // Destroying the service right after the command checks that the delete still completes
        // and is reported after onDestroy.
        service.onDestroy();
        assertEquals(uri, waitFor("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void firstCurrentFileKeepsTheEntriesMadeBefore() {
        // This entry is made before any cache file is chosen; choosing the first current file must
        // keep it.
        service.setPosition("http://127.0.0.1/a.mp3", 1234);
        service.setCurrentFile("first_cache.dat");

        assertEquals(1234, service.getItem("http://127.0.0.1/a.mp3").position);
    }

    @Test
    public void changeMadeWhileSavingIsSavedAgain() throws Exception {
        // The same intent object is reused for the second request, where putExtra adds
        // ONLY_IF_CHANGED to it.
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "saving_cache.dat");
        service.setPosition("http://127.0.0.1/a.mp3", 1);
        service.onStartCommand(save, 0, 1);
        Thread.sleep(5);
        // The position changes to 2 after the save was requested but before the saver has been
        // run.
        service.setPosition("http://127.0.0.1/a.mp3", 2);
        runStarted();
        waitFor("SAVED");

        // The second request must still start the saver, so the change made while saving counts as
        // unsaved.
        service.onStartCommand(save.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void savedCacheIndexLoadsBackTheSameItems() throws Exception {
        String uri = server.url("track.mp3");
        String path = download(command("DOWNLOAD", uri));
        service.setPosition(uri, 1234);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "test_cache.dat"), 0, 2);
        runStarted();
        waitFor("SAVED");

        AudioCacheService.registerCache("test_cache.dat", null);
        // A second service instance. setCurrentFile starts a loader for the saved file, runStarted
        // runs it, and LOADED marks its end.
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.setCurrentFile("test_cache.dat");
        runStarted();
        waitFor("LOADED");
        CacheItem item = loaded.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(1234, item.position);
        // The stored path must be found both by the source URI and by the item's fileName.
        assertEquals(path, loaded.getFilePath(uri));
        assertEquals(path, loaded.getFilePath(item.fileName));
    }

    @Test
    public void failingDownloadBroadcastsErrorWithMessage() throws Exception {
        // missing.mp3 is never written into the served folder, so the stub server answers 404, and
        // that code must appear in the error message.
        String uri = server.url("missing.mp3");
        service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        runStarted();

        Intent error = waitFor("ERROR");
        // The failing URI comes back in the FILE extra, not in FROM_URI.
        assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadIsCountedOnce() throws Exception {
        // live.mp3 is requested under stream/; the test needs that download to be still running
        // after DOWNLOADING, when the cancel arrives.
        Files.write(new File(folder.getRoot(), "served/live.mp3").toPath(), data);
        String live = server.url("stream/live.mp3");
        service.onStartCommand(command("DOWNLOAD", live), 0, 1);
        // A second download is queued behind the first and is never run here, so the service still
        // has one download pending after the cancel.
        service.onStartCommand(command("DOWNLOAD", server.url("track.mp3")), 0, 2);
        ServiceController<? extends Service> downloader = runStarted();
        waitFor("DOWNLOADING");

        // Drops the next recorded start, so the start read below is the one cancelDownload makes.
        shadowOf(app).getNextStartedService();
        service.cancelDownload(live);
        // The cancel goes to the already running downloader instance as start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The sleep and the idle give the downloader's cancel report time to reach the cache
        // service.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(live).state);
        // Foreground mode must stay on for the download still pending. If the cancel were counted
        // twice, the count would reach zero and foreground would end.
        assertFalse(shadowOf(service).isForegroundStopped());
    }
}
