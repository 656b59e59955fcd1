/*
 * Runnable that removes dialog 3 from the given Audio472665 and shows a long toast saying the
 * track info could not be obtained.
 */
package com.dev.app.georg.alrassi;

import android.widget.Toast;

  final class Audio472665ErrorToast implements Runnable {
  	final Audio472665 audio;

  	Audio472665ErrorToast(final Audio472665 audio) {
  		super();
  		this.audio = audio;
  	}

  	@Override public final void run() {
  		audio.removeDialog(3);
  		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  	}
  }
