/*
 * Runnable that shows track info for an AudioItem without metadata: it closes the waiting dialog,
 * cancels the timeout, refreshes the UI, blanks artist, album, year and Shoutcast, keeps title and
 * description, then prepares and shows the info dialog.
 */
package com.dev.app.georg.alrassi;

// anonymous class
/* package */final class Audio472672ShowInfoTask implements Runnable {
    final Audio472672 outer;
    final AudioItem item;

    Audio472672ShowInfoTask(Audio472672 audio472672, AudioItem audioItem) {
        outer = audio472672;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio472672.DIALOG_WAIT_FOR_INFO);
        outer.cancelInfoTimeout();
        outer.updateUi();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio472672.DIALOG_TRACK_INFO);
    }
}
