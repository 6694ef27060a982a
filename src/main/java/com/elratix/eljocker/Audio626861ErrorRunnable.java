/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.elratix.eljocker;

import android.widget.Toast;

final class Audio626861ErrorRunnable implements Runnable {

    final Audio626861 owner;

    Audio626861ErrorRunnable(Audio626861 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
