package com.dev.app.georg.alrassi;

/**
 * Forwards track info for one item to the activity that created it.
 */
final class Audio472674$16
        implements StreamMetadataTask.TrackListener {

    final Audio472674 activity;
    final AudioItem item;

    Audio472674$16 (Audio472674 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackError(String msg, int networkError) {
        // Only error codes -3 and -1 keep the message as lastBadHtml. All other errors are ignored
        // here.
        if ( networkError == -3 || networkError == -1 ) {
            activity.lastBadHtml = msg;
        }
    }
}
