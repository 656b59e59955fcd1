/*
 * Tests the two track-info tasks against a stub server on a free port, serving a temporary folder
 * that holds one 4096-byte file with a comma in its name. A shared listener stores either the
 * stream metadata or the error URI and code, and the test polls those fields while idling the main
 * looper. The remote-file test feeds tags to ShadowMediaMetadataRetriever under the served URL and
 * reads what LocalFileMetadataTask delivers.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The track-info tasks: a live stream's status page and a remote file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private TrackMetadata info;
    private String errorUri;
    private Integer errorCode;

    /**
     * info and errorCode stay null until a callback runs, which is what waitUntil polls.
     */
    private final StreamMetadataTask.TrackListener listener = new StreamMetadataTask.TrackListener() {
        @Override
        public void onTrackInfo(TrackMetadata trackInfo) {
            info = trackInfo;
        }

        @Override
        public void onTrackError(String html, int code) {
            errorUri = html;
            errorCode = code;
        }
    };

    @Before
    public void setUp() throws Exception {
        File served = folder.newFolder("served");
        // The comma in the file name lets the stream test check that a song title containing
        // commas arrives whole.
        Files.write(new File(served, "live,radio.mp3").toPath(), new byte[4096]);
        server = new StubServer(served, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 400 × 25 ms, about 10 s, idling the main looper each time so that the tasks'
     * results posted there reach the listener.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void statusPageReportsListenersBitrateAndSongTitleWithCommas() throws Exception {
        String uri = server.url("stream/live,radio.mp3");
        // The stream stays open while the task runs, so the status page sees one listener.
        HttpURLConnection stream = (HttpURLConnection) new URL(uri).openConnection();
        try (InputStream in = stream.getInputStream()) {
            in.read(); // counted as a listener once the first byte is sent

            new StreamMetadataTask(listener).execute(uri);
            waitUntil(() -> info != null || errorCode != null);
        } finally {
            // Disconnects only after the task has answered, or after the wait has run out.
            stream.disconnect();
        }

        assertNull(errorCode);
        // A single connected reader is expected to show as 1 in each listener count.
        assertEquals(1, info.streamStatus);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.peakListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(info.maxListeners, info.listenerLimit);
        assertEquals(64 * 1024 * 8 / 20, info.bitrate);
        assertEquals("live,radio.mp3", info.getSongTitle());
    }

    @Test
    public void unreachableStatusPageReportsTheStreamUriAsConnectionError() throws Exception {
        String uri = server.url("stream/live,radio.mp3");
        // With the server stopped before the task runs, the status page cannot be reached.
        server.stop();

        new StreamMetadataTask(listener).execute(uri);
        waitUntil(() -> errorCode != null);

        assertNull(info);
        // On a connection failure the listener gets the stream URI in place of page content, with
        // code -1.
        assertEquals(uri, errorUri);
        assertEquals(Integer.valueOf(-1), errorCode);
    }

    @Test
    public void remoteFileTagsReachTheListener() throws Exception {
        String uri = server.url("live,radio.mp3");
        // The shadow returns these values for a data source equal to this exact URL string.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // A one-element array lets the anonymous listener store its result from inside the
        // callback.
        final LocalTrackMetadata[] tags = new LocalTrackMetadata[1];

        new LocalFileMetadataTask(new LocalFileMetadataListener() {
            @Override
            public void onMetadataReady(LocalTrackMetadata trackInfo) {
                tags[0] = trackInfo;
            }
        }).execute(uri);
        waitUntil(() -> tags[0] != null);

        assertEquals("Song", tags[0].title);
        assertEquals("Artist", tags[0].artist);
        assertEquals("Album", tags[0].album);
        assertEquals("1999", tags[0].year);
    }
}
