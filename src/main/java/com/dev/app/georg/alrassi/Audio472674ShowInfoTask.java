/*
 * Runnable that dismisses dialog 3, cancels any running track-info task and opens dialog 2 using
 * only the item's title and description.
 */
package com.dev.app.georg.alrassi;

final class Audio472674ShowInfoTask implements Runnable {

    final Audio472674 activity;
    final AudioItem item;

    Audio472674ShowInfoTask (Audio472674 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.unregisterNetworkReceiver();
        activity.cancelTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and stream fields are blanked so values from an earlier track are
        // not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.registerNetworkReceiver();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
