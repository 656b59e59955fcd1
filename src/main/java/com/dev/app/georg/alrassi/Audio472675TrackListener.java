/*
 * Relays a stream metadata task's outcome for the single track it was built with to its
 * Audio472675 screen: info is shown with showTrackInfo, and parse or connection errors store their
 * uri in lastBadHtml.
 */
package com.dev.app.georg.alrassi;

final class Audio472675TrackListener implements StreamMetadataTask.TrackListener
{
    final Audio472675 outer;
    final AudioItem item;

    Audio472675TrackListener(final Audio472675 audio472675, final AudioItem item)
    {
        outer = audio472675;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackinfo)
    {
        // The track is the one fixed at construction, not taken from the metadata.
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onTrackError(final String uri, final int errorCode)
    {
        // Only ERROR_PARSE and ERROR_CONNECTION record the uri in lastBadHtml. Other codes are ignored.
        switch (errorCode)
        {
            case StreamMetadataTask.ERROR_PARSE:
            case StreamMetadataTask.ERROR_CONNECTION:
                // Later errors with other codes keep this uri.
                outer.lastBadHtml = uri;
                break;
        }
    }
}
