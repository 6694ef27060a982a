/*
 * Removes dialog 3 from audio and shows a long toast saying track info could not be fetched.
 */
package com.elratix.eljocker;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
	final Audio626860 audio;

	TrackInfoErrorHandler(Audio626860 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
