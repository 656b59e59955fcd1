/*
 * Reads the title, album, artist and year tags of one source on a background thread. The
 * subclass's setSource points the retriever at the first parameter. The listener then gets the
 * tags on the main thread, and the retriever is released whether or not reading worked.
 */
package com.dev.app.georg.alrassi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio source with MediaMetadataRetriever; a subclass points it at the source. */
abstract class FileMetadataTask<Source> extends HttpAsyncTask<Source, LocalTrackMetadata> {

    private final LocalFileMetadataListener listener;

    FileMetadataTask(LocalFileMetadataListener listener) {
        this.listener = listener;
    }

    abstract void setSource(MediaMetadataRetriever retriever, Source source) throws IOException;

    @Override
    protected LocalTrackMetadata doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            LocalTrackMetadata tags = new LocalTrackMetadata();
            tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return tags;
        } catch (IOException | RuntimeException e) {
            // A null result stands for the whole source being unreadable, while a readable file
            // without some tag gives an object with only that field null.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to read
            }
        }
    }

    @Override
    protected void onPostExecute(LocalTrackMetadata tags) {
        // AsyncTask calls this only when the task was not cancelled, so a cancelled read never
        // reaches the listener.
        listener.onMetadataReady(tags);
    }
}
