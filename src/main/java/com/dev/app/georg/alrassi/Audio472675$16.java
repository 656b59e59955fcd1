package com.dev.app.georg.alrassi;

final class Audio472675$16 implements StreamMetadataTask.TrackListener
{
    final Audio472675 outer;
    final AudioItem item;

    Audio472675$16(final Audio472675 audio472675, final AudioItem item)
    {
        outer = audio472675;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackinfo)
    {
        // The track info is passed on together with the AudioItem captured at construction.
        outer.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onTrackError(final String s, final int i)
    {
        // Only codes -3 and -1 record the text in lastBadHtml. Other codes are ignored.
        switch(i)
        {
            case -3: 
            case -1: 
                outer.lastBadHtml = s;
                break;
        }
    }
}
