package com.dev.app.georg.alrassi;

/**
 * Forwards track info for one item to the activity that created it.
 */
final class Audio472674TrackListener
        implements StreamMetadataTask.TrackListener {

    final Audio472674 activity;
    final AudioItem item;

    Audio472674TrackListener (Audio472674 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackError(String uri, int errorCode) {
        // Only ERROR_PARSE and ERROR_CONNECTION keep the uri as lastBadHtml. All other errors are
        // ignored here.
        if ( errorCode == StreamMetadataTask.ERROR_PARSE || errorCode == StreamMetadataTask.ERROR_CONNECTION ) {
            activity.lastBadHtml = uri;
        }
    }
}
