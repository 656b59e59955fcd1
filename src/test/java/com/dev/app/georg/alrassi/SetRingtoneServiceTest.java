/*
 * Runs SetRingtoneService on its own: each run starts it with an audio item, a null folder and a
 * ringtone type, then waits for the one local broadcast it answers with. A fake MediaStore
 * provider records every inserted row, so the tests can check the values the service wrote and the
 * URI it set as the default sound. One test copies an asset into the public Ringtones folder. The
 * other shows a remote track failing until a downloaded copy is registered in the shared cache.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the extras sent to the service and the actions it broadcasts back.
     */
    private static final String PREFIX = "com.dev.app.georg.alrassi.SetRingtoneService.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private LegacyMediaStore mediaStore;

    /**
     * The MediaStore as an app that targets SDK 28 sees it: an insert names the file by its path.
     * Robolectric's own takes only the scoped form of SDK 29 and later.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Inserted rows in insert order. A row's id is its position plus one, so the first insert
         * gets id 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert returns the given URI with /1 appended, the second /2, and so on.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Maps an id back to its row (id 1 is index 0) and reports the MIME type the service
            // stored there.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }
    }

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes the service's MediaStore inserts to this
        // fake instead of Robolectric's own provider.
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches a filter only if all of its categories are in the filter, so this also
        // admits answers that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // registerCache is a static call, so without this reset the cache registered in one test
        // would still be seen by the next.
        AudioCacheService.registerCache(SetRingtoneService.SHARED_CACHE, null);
    }

    /**
     * Starts the service once, then polls for up to 400 × 25 ms, about 10 s, idling the main
     * looper so that a broadcast posted there gets delivered. The answer must be exactly one
     * intent that echoes the requested type.
     */
    private Intent run(AudioItem item, int type) throws InterruptedException {
        received.clear();
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", (String) null)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Robolectric starts no service by itself, so the lifecycle is driven directly: create,
        // then one start command.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 400 && received.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, received.size());
        assertEquals(type, received.get(0).getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        return received.get(0);
    }

    @Test
    public void assetBecomesTheRingtone() throws Exception {
        // A bare name with type FILE is expected to resolve to the file in src/main/assets, as the
        // byte comparison below shows.
        Intent answer = run(new AudioItem("Sample", "audio_sample.wav", "", AudioItem.Type.FILE),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "RINGTONE_SET", answer.getAction());
        assertEquals("Sample set as the ringtone", answer.getStringExtra(PREFIX + "MESSAGE"));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "audio_sample.wav");
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio_sample.wav").toPath()),
                Files.readAllBytes(copy.toPath()));
        ContentValues values = mediaStore.rows.get(0);
        // The legacy SDK 28 form: the row names the copy by its file path in the DATA column.
        assertEquals(copy.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The default ringtone must be the content URI for that path with id 1, that is, the first
        // row the fake recorded.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteTrackNeedsItsDownloadedCopy() throws Exception {
        String uri = "http://127.0.0.1:1/track.mp3";
        AudioItem item = new AudioItem("Remote", uri, "", AudioItem.Type.FILE);

        // No cache is registered yet, so this first run is expected to answer ERROR for the alarm
        // type.
        Intent answer = run(item, RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", answer.getAction());
        assertEquals("Unable to set Remote as the alarm sound", answer.getStringExtra(PREFIX + "MESSAGE"));

        // Sends the cache's local paths into the temporary folder, which the rule deletes after
        // the test.
        AudioCacheMap.directory = folder.getRoot().getPath();
        AudioCacheMap cache = new AudioCacheMap(null);
        byte[] data = {1, 2, 3, 4, 5};
        // The five bytes are written at the path createLocalPath gives. That path is then recorded
        // and marked downloaded before the cache is registered under the key the service reads.
        Files.write(new File(cache.createLocalPath(uri)).toPath(), data);
        cache.setLocalPath(uri, cache.createLocalPath(uri));
        cache.setDownloaded(uri, true);
        AudioCacheService.registerCache(SetRingtoneService.SHARED_CACHE, cache);

        answer = run(item, RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "RINGTONE_SET", answer.getAction());
        // The alarm type copies into the public Alarms folder under the URL's file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track.mp3");
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
        assertEquals(Boolean.TRUE, mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    }
}
