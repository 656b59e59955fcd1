package com.dev.app.georg.alrassi;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache index file, keyed by download URI. Local copies live in one directory of
 * the app's files, which AudioCacheService sets when it is created; an item keeps only its copy's
 * name there. Index files are JSON objects of the items by key.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fileDesc, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The directory of the local copies.
    static volatile String directory;

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    // Takes the other map's items that this one lacks, and its local copies that this one has not.
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            CacheItem own = items.get(entry.getKey());
            if (own == null || entry.getValue().downloaded && !own.downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<>(items);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    // Clearing the flag of a kept copy deletes that copy.
    public void setDownloaded(String key, boolean downloaded) {
        boolean dropCopy;
        synchronized (this) {
            CacheItem item = item(key);
            dropCopy = item.downloaded && !downloaded;
            item.downloaded = downloaded;
        }
        File file = new File(getLocalPath(key));
        if (dropCopy && file.exists()) {
            boolean success = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(key, file.getPath(), success);
            }
        }
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /**
     * The path of the local copy of a download URI, or of a copy's bare file name (the screens pass
     * CacheItem.fileName); "" when there is none.
     */
    public synchronized String getLocalPath(String key) {
        String name = getItem(key).fileName;
        if (name.isEmpty() && key != null && !items.containsKey(key) && key.indexOf('/') < 0) {
            name = key;
        }
        return name.isEmpty() ? "" : new File(directory, name).getPath();
    }

    // A path in the cache directory named after the URI's last segment, made unique by its hash.
    public String createLocalPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, String.format("%08x_%s", key.hashCode(), name)).getPath();
    }

    public synchronized void setLocalPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    public synchronized void writeTo(File file) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("downloaded", item.downloaded).put("fileName", item.fileName)
                        .put("position", item.position));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static AudioCacheMap readFrom(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.item(key);
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.downloaded = entry.getBoolean("downloaded");
                item.fileName = entry.getString("fileName");
                item.position = entry.getInt("position");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
