/*
 * Forwards cache-status callbacks for one audio item to its owner: loaded metadata goes to
 * showTrackInfo together with that item, and some failure codes store their message in the owner's
 * lastFailedDownload.
 */
package com.elratix.eljocker;

final class Audio626861MetadataListener implements CacheStatusTask.Listener {

    final Audio626861 owner;
    final AudioItem item;

    Audio626861MetadataListener(Audio626861 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.showTrackInfo(item, metadata);
    }

    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 record the message in lastFailedDownload; every other status is
        // ignored.
        if (code != -3 && code != -1) {
            return;
        } else {
            owner.lastFailedDownload = message;
            return;
        }
    }
}
