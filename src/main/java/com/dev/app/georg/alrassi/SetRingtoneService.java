package com.dev.app.georg.alrassi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the ringtone, notification or alarm sound (RINGTONE_TYPE). The track (AUDIO_ITEM)
 * is an asset of the playlist's folder (AUDIO_FOLDER), a local file, or a remote track that has a
 * downloaded copy in the shared download cache; it is copied to the public directory of that kind
 * of sound, registered with the MediaStore as one and set as the default. Answers RINGTONE_SET or
 * ERROR, each with MESSAGE and RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "com.dev.app.georg.alrassi.SetRingtoneService.";
    // The cache that the screens make current in AudioCacheService, which keeps the downloads.
    static final String SHARED_CACHE = "audio_cache.dat";

    // By sound type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM.
    private static final String[] DIRECTORIES = {Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        int kind = type == RingtoneManager.TYPE_RINGTONE ? 0 : type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 2;
        String title = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        String typeName = getResources().getStringArray(R.array.sound_type_names)[kind];
        try {
            File dir = Environment.getExternalStoragePublicDirectory(DIRECTORIES[kind]);
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(open(item, folder), file);

            String name = file.getName();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(FLAGS[kind], true);
            ContentResolver resolver = getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
            // A copy set before is registered again, not twice.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
            Uri uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("The MediaStore did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast("RINGTONE_SET", getString(R.string.ringtone_set, title, typeName), type);
        } catch (IOException | RuntimeException e) {
            // A SecurityException when writing settings or external storage is not allowed.
            e.printStackTrace();
            broadcast("ERROR", getString(R.string.unable_to_set_ringtone, title, typeName), type);
        }
    }

    // The asset's path is the uri under the playlist's folder, when it has one.
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getDownloadedCache(item.uri);
            if (cache == null) {
                throw new FileNotFoundException(item.uri + " is not downloaded");
            }
            return new FileInputStream(cache.getLocalPath(item.uri));
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }

    private void broadcast(String name, String message, int type) {
        Intent intent = new Intent(PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "MESSAGE", message);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
