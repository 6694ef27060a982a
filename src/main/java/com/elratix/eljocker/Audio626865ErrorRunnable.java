/*
 * Closes dialog 3 on the owning Audio626865 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.elratix.eljocker;

import android.widget.Toast;

final class Audio626865ErrorRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The owner doubles as the toast's context, and no info dialog opens here.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio626865 audio;

    Audio626865ErrorRunnable(Audio626865 owner)
    {
        audio = owner;
    }
}
