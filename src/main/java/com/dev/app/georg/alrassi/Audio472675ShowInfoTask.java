/*
 * Works like Audio472675InfoCallback but without metadata: artist, album, year and shoutcast are
 * cleared.
 */
package com.dev.app.georg.alrassi;

final class Audio472675ShowInfoTask implements Runnable
{
    final Audio472675 outer;
    final AudioItem item;

    Audio472675ShowInfoTask(final Audio472675 audio472675, final AudioItem item)
    {
        outer = audio472675;
        this.item = item;

    }

    public final void run()
    {
        outer.removeDialog(3);
        outer.cancelInfoTimeout();
        // Unlike in the callback, updateUi runs here before the fields change and before
        // showingTrackInfo is set.
        outer.updateUi();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
