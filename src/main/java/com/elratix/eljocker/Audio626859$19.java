package com.elratix.eljocker;

import android.widget.Toast;

final class Audio626859$19 implements Runnable {
	final Audio626859 this$0;

	Audio626859$19(Audio626859 audio626859) {
		super();
		this$0 = audio626859;
	}

	@Override
	public final void run() {
		// Drops dialog 3 before the toast appears.
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
