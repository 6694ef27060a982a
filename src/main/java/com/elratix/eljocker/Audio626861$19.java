package com.elratix.eljocker;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of dialog 2; no info field is changed.
 */
final class Audio626861$19 implements Runnable {

    final Audio626861 outer;

    Audio626861$19(Audio626861 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
