package com.dev.app.georg.alrassi;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks, the one playing and the order they play in. A screen builds it from its four
 * track arrays (PlaylistBuilder); its PlaylistManager expands it (PlaylistExpander) and keeps it in
 * a JSON file (PlaylistLoader).
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    public String id;
    public String title;
    /** The folder in the assets that asset tracks are named in; null for the assets' root. */
    public String folder;
    /** The class name of the screen that built the playlist. */
    public String tag;
    public ExpandMode expandMode;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The state of the player when it last played this playlist. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Metadata the PlaylistManagers carry from a playlist to its expansion; kept and saved as given. */
    public String creator, location, annotation, image, author, artwork, description, category, source,
            options, attributes, metadata, extras, createdDate, version, highestItemId, highestSubItemId,
            selectedChannel, selectedTrack, playbackPosition;

    final List<AudioItem> items = new ArrayList<>();
    /** Indexes of items in the order they play: shuffled in SHUFFLE mode. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 when no track is current. */
    public int getCurrentTrackIndex() {
        return currentIndex;
    }

    public void setCurrentTrackIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /** The same playlist, perhaps with other tracks: the expanded list keeps the id of its source. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks, played in the same order. */
    public boolean isSameTrackList(Playlist other) {
        if (other == null || other.size() != size() || !other.order().equals(order())) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /** The same playlist with the same tracks in the same order, on the same track. */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && isSameTrackList((Playlist) other)
                && currentIndex == ((Playlist) other).currentIndex;
    }

    /** Whether a screen's arrays hold tracks its PlaylistManager can expand: one type for each file. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        int files = resources.getStringArray(filesArrayRes).length;
        return files > 0 && resources.getStringArray(typesArrayRes).length == files;
    }

    /** Playlists share no state between instances, so there is nothing to bring up to date. */
    public static void sync() {
    }

    /** Sets the play order for the playlist mode: a new random one in SHUFFLE, the list's own otherwise. */
    public void shuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++) order.add(i);
        if (playlistMode == PlaylistMode.SHUFFLE) Collections.shuffle(order);
    }

    /** The play order: kept while shuffled, the list's own whenever the mode is SEQUENTIAL. */
    private List<Integer> order() {
        if (order.size() != items.size() || playlistMode == PlaylistMode.SEQUENTIAL) shuffle();
        return order;
    }

    /**
     * Makes the next track in play order current. A finished track plays again in ONE_TRACK mode;
     * after the last track the first follows in ALL_TRACKS mode only. False when nothing moved.
     */
    public boolean moveNext(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) + 1;
        if (position == order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Makes the track before the current one in play order current; before the first comes the last in ALL_TRACKS mode. */
    public boolean movePrevious() {
        if (items.isEmpty()) return false;
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** The public instance fields: names, modes and metadata. */
    private static List<Field> publicFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : Playlist.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) fields.add(field);
        }
        return fields;
    }

    private void copyFields(Playlist from) {
        try {
            for (Field field : publicFields()) field.set(this, field.get(from));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : publicFields()) {
                Object value = field.get(this);
                json.putOpt(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) tracks.put(item.toJson());
        return json.put("items", tracks);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        try {
            for (Field field : publicFields()) {
                if (!json.has(field.getName())) continue;
                String value = json.getString(field.getName());
                Class type = field.getType();
                field.set(playlist, type.isEnum() ? Enum.valueOf(type, value) : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        return playlist;
    }

    /** Makes a playlist from the four track arrays of a screen: files, titles, descriptions and types. */
    public static class PlaylistBuilder extends Playlist {
        /** The id of the playlist to build. */
        public String baseName;

        public PlaylistBuilder(Context context) {
        }

        PlaylistBuilder() {
        }

        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        boolean isCancelled() {
            return false;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.copyFields(this);
            if (baseName != null) playlist.id = baseName;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * A PlaylistManager's expansion of a playlist into the tracks of the four arrays, which it can
     * cancel from another thread. It starts with the id and title of the playlist it expands.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks, or those before a cancel; build() then gives the expanded playlist. */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) state = State.RUNNING;
            addTracks(files, titles, descriptions, types);
            if (state == State.RUNNING) state = State.DONE;
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        @Override
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Reads (open, then getPlaylist) and writes (save) a playlist file in the app's files: JSON with
     * the playlist and the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED by the manager from another thread. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch; known after open. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void open(Context context, String filename) throws IOException {
            start();
            boolean done = false;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) text.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(done);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            start();
            boolean done = false;
            try {
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(done);
            }
        }

        /** A cancel that came first is kept. */
        private void start() {
            if (state == LoadState.PENDING) state = LoadState.RUNNING;
        }

        private void finish(boolean done) {
            if (state == LoadState.RUNNING) state = done ? LoadState.DONE : LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
