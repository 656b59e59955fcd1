/*
 * Runnable that shows Audio472669's track-info dialog (dialog 2) for one AudioItem after removing
 * dialog 3 and clearing old info. Only the title and description are filled; the artist, album,
 * year and Shoutcast fields are left blank.
 */
package com.dev.app.georg.alrassi;

  final class Audio472669ShowInfoTask implements Runnable {
  	final Audio472669 audio;
  	final AudioItem item;

  	Audio472669ShowInfoTask(final Audio472669 audio, final AudioItem item) {
  		super();
  		this.audio = audio;
  		this.item = item;
  	}

  	@Override
  	public final void run() {
  		audio.removeDialog(3);
  		audio.resetTrackInfo();
  		audio.dismissTrackInfoDialog();
  		audio.trackInfoTitle = item.title;
  		audio.trackInfoArtist = "";
  		audio.trackInfoAlbum = "";
  		audio.trackInfoYear = "";
  		audio.trackInfoShoutcast = "";
  		audio.trackInfoDescription = item.description;
  		audio.refreshTrackInfoViews();
  		audio.showingTrackInfo = true;
  		audio.showDialog(2);
  	}
  }
