/*
 * Receives a local file's tags for one Audio472674 row: run closes dialog 3, fills the six
 * trackInfo fields from the row and the tags, ends the fetch with cancelTrackInfoTask and opens
 * dialog 2.
 */
package com.dev.app.georg.alrassi;

final class Audio472674InfoCallback
        implements LocalFileMetadataListener {

    final Audio472674 activity;
    final AudioItem item;

    Audio472674InfoCallback (Audio472674 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(LocalTrackMetadata meta) {
        activity.removeDialog(3);
        activity.unregisterNetworkReceiver();
        activity.trackInfoTitle = item.title;
        // A null meta blanks artist, album and year to empty strings rather than leaving them
        // null.
        if ( meta != null ) {
            activity.trackInfoArtist = meta.artist;
            activity.trackInfoAlbum = meta.album;
            activity.trackInfoYear = meta.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is cleared even when meta is present.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.registerNetworkReceiver();
        activity.showingTrackInfo = true;
        // Ends the fetch before dialog 2 opens.
        activity.cancelTrackInfoTask();
        activity.showDialog(2);
    }
}
