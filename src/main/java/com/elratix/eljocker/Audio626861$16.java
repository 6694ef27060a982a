package com.elratix.eljocker;

/**
 * Forwards download events for one item to the activity.
 */
final class Audio626861$16 implements CacheStatusTask.Listener {

    final Audio626861 outer;
    final AudioItem item;

    Audio626861$16(Audio626861 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        this.outer.showTrackInfo(item, trackmetadata);
    }

    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 record the message in lastDownloadMessage; every other status is
        // ignored.
        if (code != -3 && code != -1) {
            return;
        } else {
            outer.lastDownloadMessage = message;
            return;
        }
    }
}
