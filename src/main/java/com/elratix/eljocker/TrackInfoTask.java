package com.elratix.eljocker;

import android.os.AsyncTask;

/**
 * Common type of the background tasks behind the track info dialog: CacheStatusTask (a live
 * stream's server status), AssetTrackInfoTask and FileMetadataTask (the tags of a track). The
 * screens keep the running one in a field so they can cancel it; a cancelled task calls no
 * listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
