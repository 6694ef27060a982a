/*
 * Passes loaded track metadata to its owner for the given item, and records a download reporting
 * status -3 or -1 as the owner's last failed download.
 */
package com.elratix.eljocker;

final class Audio626859MetadataListener implements CacheStatusTask.Listener {
	final Audio626859 owner;
	final AudioItem item;

	Audio626859MetadataListener(Audio626859 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	public final void onStatus(String download, int status) {
		if (status == -3 || status == -1) {
			owner.lastFailedDownload = download;
		}
	}
}
