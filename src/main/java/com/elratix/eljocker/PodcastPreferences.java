/*
 * Reads the stored player type by name, defaulting to STREAM; valueOf throws
 * IllegalArgumentException on an unknown stored name.
 */
package com.elratix.eljocker;

import android.content.Context;

/** The app's playback preferences. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.elratix.eljocker.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
