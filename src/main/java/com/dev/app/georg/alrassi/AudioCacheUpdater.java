package com.dev.app.georg.alrassi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY = its URI, PATH = its local copy) in the cache
 * file AUDIO_CACHE_FILENAME, which is not the current one, and answers SAVED or ERROR with the
 * request's extras. A map registered under that name is updated with the file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dev.app.georg.alrassi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dev.app.georg.alrassi.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            map.setLocalPath(key, intent.getStringExtra("com.dev.app.georg.alrassi.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.broadcast(this, "com.dev.app.georg.alrassi.AudioCacheUpdater.broadcast." + result, intent);
    }
}
