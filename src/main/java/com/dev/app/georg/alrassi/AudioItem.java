package com.dev.app.georg.alrassi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is an asset name (relative to the playlist's folder in the
 * app's assets), or a remote http(s) address.
 */
public class AudioItem implements Parcelable {

    /** What a track is: a file that ends, or a live stream that does not. */
    public enum Type {
        FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type as a screen's track_types array names it: "file" or "stream". */
        static Type parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String year;
    /** Where and by whom the track was recorded; a screen's share text names them when set. */
    public String location, sponsor;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** An asset has a plain name: no scheme and no absolute path. */
    public boolean isAsset() {
        return !TextUtils.isEmpty(uri) && !uri.contains(":") && !uri.startsWith("/");
    }

    /** Only a remote address means something to whoever the uri is shared with. */
    public boolean hasSharableUri() {
        return isRemote();
    }

    /** The same track: same uri, title and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    public static boolean same(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().putOpt("title", title).putOpt("uri", uri).putOpt("description", description)
                .putOpt("album", album).putOpt("artist", artist).putOpt("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(json.optString("title", null), json.getString("uri"),
                json.optString("description", null), Type.valueOf(json.getString("type")));
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
