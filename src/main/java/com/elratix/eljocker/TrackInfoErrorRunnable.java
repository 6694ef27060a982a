/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast on the owner;
 * currentInfoTask and pendingItem keep their values.
 */
package com.elratix.eljocker;

import android.widget.Toast;

/** Display track information error message */
final class TrackInfoErrorRunnable implements Runnable {

        final Audio626862 owner;
        
        TrackInfoErrorRunnable(Audio626862 owner) {
            this.owner = owner;
        }
        
        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
}
