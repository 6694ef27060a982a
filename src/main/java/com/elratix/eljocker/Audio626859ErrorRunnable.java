/*
 * When run, closes the owner's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.elratix.eljocker;

import android.widget.Toast;

final class Audio626859ErrorRunnable implements Runnable {
	final Audio626859 owner;

	Audio626859ErrorRunnable(Audio626859 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Drops dialog 3 before the toast appears.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
