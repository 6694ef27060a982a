/*
 * Dismisses dialog 3 on the given Audio626863, then shows a long toast saying track info could not
 * be retrieved.
 */
package com.elratix.eljocker;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

	final Audio626863 audio;

	TrackInfoFailureRunnable(Audio626863 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
