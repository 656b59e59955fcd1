/*
 * Metadata callback for one AudioItem that fills Audio472665's track-info fields and shows dialog
 * 2 in place of dialog 3. Title and description come from the item; artist, album and year come
 * from the result.
 */
package com.dev.app.georg.alrassi;

  final class Audio472665InfoCallback implements LocalFileMetadataListener {
  	final Audio472665 audio;
  	final AudioItem item;

  	Audio472665InfoCallback(final Audio472665 audio, final AudioItem item) {
  		super();
  		this.audio = audio;
  		this.item = item;
  	}

  	@Override public final void onMetadataReady(final LocalTrackMetadata result) {
  		audio.removeDialog(3);
  		audio.resetTrackInfo();
  		audio.trackInfoTitle = item.title;
  		// A null result still opens the dialog, with artist, album and year left blank.
  		if (null != result) {
  			audio.trackInfoArtist = result.artist;
  			audio.trackInfoAlbum = result.album;
  			audio.trackInfoYear = result.year;
  		} else {
  			audio.trackInfoArtist = "";
  			audio.trackInfoAlbum = "";
  			audio.trackInfoYear = "";
  		}
  		audio.trackInfoShoutcast = "";
  		audio.trackInfoDescription = item.description;
  		audio.refreshTrackInfoViews();
  		audio.showingTrackInfo = true;
  		audio.dismissTrackInfoDialog();
  		audio.showDialog(2);
  	}
  }
