package com.dev.app.georg.alrassi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html, Shoutcast v1) of the server of a live stream, given the stream's uri, and
 * tells the listener what it holds or why it could not be read.
 */
public class StreamMetadataTask extends HttpAsyncTask<String, TrackMetadata> {

    public interface TrackListener {
        void onTrackInfo(TrackMetadata trackInfo);

        /** uri is the stream uri that failed. */
        void onTrackError(String uri, int errorCode);
    }

    /** The server could not be reached or did not answer 200. */
    public static final int ERROR_CONNECTION = -1;
    public static final int ERROR_CANCELLED = -2;
    /** The page is not in the status page's form. */
    public static final int ERROR_PARSE = -3;

    // A status page is a single short line.
    private static final int MAX_PAGE_BYTES = 8192;

    private final TrackListener listener;
    private String uri;
    private int errorCode;

    public StreamMetadataTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        errorCode = ERROR_CONNECTION;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // Shoutcast servers answer a client that is not a browser with the stream itself.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                try (InputStream in = connection.getInputStream()) {
                    int count;
                    while (body.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                        body.write(buffer, 0, count);
                    }
                }
                TrackMetadata metadata = TrackMetadata.parse(body.toString("UTF-8"));
                if (metadata == null) {
                    errorCode = ERROR_PARSE;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onTrackInfo(metadata);
        } else {
            listener.onTrackError(uri, errorCode);
        }
    }

    @Override
    protected void onCancelled(TrackMetadata metadata) {
        listener.onTrackError(uri, ERROR_CANCELLED);
    }
}
