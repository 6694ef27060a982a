/*
 * Removes dialog 3 and shows a long toast saying track information could not be obtained.
 */
package com.elratix.eljocker;

import android.widget.Toast;

final class Audio626868_ErrorToastRunnable implements Runnable {

    final Audio626868 audio;

    Audio626868_ErrorToastRunnable(Audio626868 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
