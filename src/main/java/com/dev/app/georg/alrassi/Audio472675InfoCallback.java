/*
 * Fills the track-info fields of the given Audio472675 from an AudioItem and the delivered
 * metadata, then swaps dialog 3 for dialog 2.
 */
package com.dev.app.georg.alrassi;

final class Audio472675InfoCallback implements LocalFileMetadataListener
{
    final Audio472675 outer;
    final AudioItem item;

    Audio472675InfoCallback(final Audio472675 audio472675, final AudioItem item)
    {
        outer = audio472675;
        this.item = item;

    }

    @Override
    public final void onMetadataReady(final LocalTrackMetadata trackMeta)
    {
        outer.removeDialog(3);
        outer.cancelInfoTimeout();
        outer.trackTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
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
        // Runs after every field is set and before showDialog(2), so the dialog uses the new
        // values.
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.updateUi();
        outer.showDialog(2);
    }
}
