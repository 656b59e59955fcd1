package com.dev.app.georg.alrassi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a stream server's status page (Shoutcast v1 /7.html) tells of the stream. */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public int currentListeners;
    // 1 while the server has a source, 0 otherwise.
    public int streamStatus;
    public int peakListeners;
    // The most listeners the server takes.
    public int maxListeners;
    // The page gives no other limit than maxListeners.
    public int listenerLimit;
    public int uniqueListeners;
    // In kbit/s.
    public int bitrate;
    private String songTitle = "";

    /** The one instance that stands for "no metadata"; compare it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads "&lt;html&gt;&lt;body&gt;current,status,peak,max,unique,bitrate,song title&lt;/body&gt;&lt;/html&gt;"; the
     * song title may hold commas itself. Null when the page is not in that form.
     */
    static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (values.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.streamStatus = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.listenerLimit = metadata.maxListeners;
        metadata.songTitle = values[6];
        return metadata;
    }
}
