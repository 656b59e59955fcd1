package com.dev.app.georg.alrassi;

// anonymous class
/* package */final class Audio472672TrackListener implements StreamMetadataTask.TrackListener {
    final Audio472672 outer;
    final AudioItem item;

    Audio472672TrackListener(Audio472672 this$, AudioItem someItem) {
        outer = this$;
        item = someItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata gotInfo) {
        // Forwards the result for the captured item to the outer class.
        outer.showTrackInfo(item, gotInfo);
    }

    @Override
    public final void onTrackError(String uri, int errorCode) {
        // Only ERROR_PARSE and ERROR_CONNECTION keep the uri in lastBadHtml. Other codes are ignored.
        if (errorCode == StreamMetadataTask.ERROR_PARSE
                || errorCode == StreamMetadataTask.ERROR_CONNECTION) {
            outer.lastBadHtml = uri;
        }
    }
}
