/*
 * Runnable bound to one Audio626864 that removes dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.elratix.eljocker;

import android.widget.Toast;

final class Audio626864ErrorRunnable
    implements Runnable
{
    Audio626864ErrorRunnable(Audio626864 owner)
    {
        activity = owner;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio626864 activity;
}
