package com.dev.app.georg.alrassi;

// anonymous class
/* package */final class Audio472672$17 implements InfoCallback {
    final Audio472672 outer;
    final AudioItem item;

    Audio472672$17(Audio472672 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackMeta meta) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio472672.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are blanked so values from an earlier track are
        // not shown.
        if (meta != null) {
            outer.trackInfoArtist = meta.artist;
            outer.trackInfoAlbum = meta.album;
            outer.trackInfoYear = meta.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, even when metadata is present.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio472672.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio472672.access$5500(outer);
        outer.showDialog(2);
    }
}
