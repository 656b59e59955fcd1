/*
 * Lets the metadata task read one asset: setSource gives the retriever the descriptor's file,
 * start offset and length, so only that asset's byte range is read.
 */
package com.dev.app.georg.alrassi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset stored uncompressed, and closes its descriptor. */
public class AssetFileMetadataTask extends FileMetadataTask<AssetFileDescriptor> {

    public AssetFileMetadataTask(LocalFileMetadataListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        try {
            // The finally closes the descriptor even when setDataSource throws, and the
            // IOException still reaches the caller.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            file.close();
        }
    }
}
