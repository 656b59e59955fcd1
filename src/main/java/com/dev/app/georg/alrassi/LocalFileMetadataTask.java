package com.dev.app.georg.alrassi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a local file, given its path, or of a remote one, given its http uri. */
public class LocalFileMetadataTask extends FileMetadataTask<String> {

    public LocalFileMetadataTask(LocalFileMetadataListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http:") || uri.startsWith("https:")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
