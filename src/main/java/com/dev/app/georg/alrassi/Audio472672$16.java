package com.dev.app.georg.alrassi;

// anonymous class
/* package */final class Audio472672$16 implements StreamMetadataTask.TrackListener {
    final Audio472672 outer;
    final AudioItem item;

    Audio472672$16(Audio472672 this$, AudioItem someItem) {
        outer = this$;
        item = someItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata gotInfo) {
        // Forwards the result for the captured item to the outer class.
        outer.showTrackInfo(item, gotInfo);
    }

    @Override
    public final void onTrackError(String htmlWatchPlaylist, int errorCode) {
        // Only codes -3 and -1 keep the page text in lastBadHtml. Other codes are ignored.
        if (errorCode == -3
                || errorCode == -1) {
            outer.lastBadHtml = htmlWatchPlaylist;
        }
    }
}
