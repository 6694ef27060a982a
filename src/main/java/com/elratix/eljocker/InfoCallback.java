package com.elratix.eljocker;

/** Receives, on the main thread, the tags read by AssetTrackInfoTask or FileMetadataTask. */
public interface InfoCallback {
    /** @param info the tags, or null when the track could not be read */
    void onTrackInfo(TrackInfo info);
}
