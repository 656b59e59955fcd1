/*
 * Receives local file metadata for one AudioItem, closes the waiting dialog, cancels the info
 * timeout and fills the outer object's track info fields before preparing and showing the track
 * info dialog.
 */
package com.dev.app.georg.alrassi;

// anonymous class
/* package */final class Audio472672InfoCallback implements LocalFileMetadataListener {
    final Audio472672 outer;
    final AudioItem item;

    Audio472672InfoCallback(Audio472672 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(LocalTrackMetadata meta) {
        outer.removeDialog(Audio472672.DIALOG_WAIT_FOR_INFO);
        outer.cancelInfoTimeout();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank; the Shoutcast
        // field is always blank here.
        if (meta != null) {
            outer.trackInfoArtist = meta.artist;
            outer.trackInfoAlbum = meta.album;
            outer.trackInfoYear = meta.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.updateUi();
        outer.showDialog(Audio472672.DIALOG_TRACK_INFO);
    }
}
