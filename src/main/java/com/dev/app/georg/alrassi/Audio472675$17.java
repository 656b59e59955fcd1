package com.dev.app.georg.alrassi;

final class Audio472675$17 implements InfoCallback
{
    final Audio472675 outer;
    final AudioItem item;

    Audio472675$17(final Audio472675 audio472675, final AudioItem item)
    {
        outer = audio472675;
        this.item = item;

    }

    @Override
    public final void onInfo(final TrackMeta trackMeta)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio472675.access$5300(outer);
        outer.trackTitle = item.title;
        // A null trackMeta clears artist, album and year to empty strings, so values from the
        // previous track are not shown.
        if(trackMeta != null)
        {
            outer.trackArtist = trackMeta.artist;
            outer.trackAlbum = trackMeta.album;
            outer.trackYear = trackMeta.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio472675.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio472675.access$5500(outer);
        outer.showDialog(2);
    }
}
