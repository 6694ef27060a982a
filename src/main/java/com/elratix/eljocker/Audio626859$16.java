package com.elratix.eljocker;

/**
 * Hands metadata to the outer Audio626859 and keeps track of failed downloads for the given item.
 */
final class Audio626859$16 implements CacheStatusTask.Listener {
	final Audio626859 this$0;
	final AudioItem val$item;

	Audio626859$16(Audio626859 audio626859, AudioItem audioitem) {
		super();
		this$0 = audio626859;
		val$item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		this$0.showTrackInfo(val$item, trackmetadata);
	}

	public final void onStatus(String download, int status) {
		// Only codes -3 and -1 are recorded, and each one overwrites the last, so only the latest
		// failed download is kept.
		if (status == -3 || status == -1) {
			this$0.lastFailedDownload = download;
		}
	}
}
