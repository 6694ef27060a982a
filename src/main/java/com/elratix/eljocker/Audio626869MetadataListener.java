/*
 * Passes one track's metadata download results to its owner: loaded metadata goes to
 * parseTrackInfoFromMetadata, and an error's message is kept in lastBadHtml only for error level
 * -3 or -1.
 */
package com.elratix.eljocker;

final class Audio626869MetadataListener implements TrackInfoDownloader.DownloadListener {
	final Audio626869 owner;
	final AudioItem track;
	Audio626869MetadataListener(Audio626869 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.parseTrackInfoFromMetadata(track, metadata);
	}
	@Override
	public final void onError(String message, int errorLevel) {
		if (errorLevel == -3 || errorLevel == -1) {
			owner.lastBadHtml = message;
		}
	}
}
