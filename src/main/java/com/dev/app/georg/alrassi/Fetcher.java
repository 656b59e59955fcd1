/*
 * Copies an HTTP response body into a file. Non-200 responses and listed content types are
 * rejected before the file is opened. The callback first gets the declared length, then a progress
 * count each time the byte count passes its threshold, and a final count at the end; a true answer
 * to a progress call stops the copy. The finally block disconnects the connection on every exit
 * after it is opened.
 */
package com.dev.app.georg.alrassi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a uri into a file over HTTP, reporting progress to a callback that may cancel the fetch.
 */
public final class Fetcher {

    public interface ProgressCallback {
        /** Returns true to stop the fetch. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getUpdateThreshold();
    }

    private Fetcher() {
    }

    /** Returns the number of bytes written; a cancelled fetch leaves a partial file. */
    public static long fetch(String fromUri, File file, String accept, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // With a null accept, no Accept header is sent.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after the semicolon are dropped, so "audio/mpeg; charset=x" is
                // checked as "audio/mpeg".
                String mimeType = type.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the length is unknown, and the callback gets that -1
            // as it is.
            callback.setTotalBytes(connection.getContentLength());
            long progress = 0;
            long nextUpdate = callback.getUpdateThreshold();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // The next report comes a full threshold after the current count, not after
                    // the old mark: with a threshold of 65536 and a read that ends at 66000, the
                    // next report is due at 131536.
                    if (progress >= nextUpdate) {
                        nextUpdate = progress + callback.getUpdateThreshold();
                        if (callback.onProgress(progress)) {
                            // try-with-resources closes both streams, so the file keeps the bytes
                            // written so far.
                            return progress;
                        }
                    }
                }
            }
            // The total is reported even when it stopped short of the next threshold; the return
            // value is ignored because the copy is already finished.
            callback.onProgress(progress);
            return progress;
        } finally {
            connection.disconnect();
        }
    }
}
