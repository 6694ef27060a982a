/*
 * Forwards downloaded metadata for its AudioItem to audio.showTrackInfo, and records the from
 * string in audio.lastBadHtml when the status is -3 or -1.
 */
package com.elratix.eljocker;

final class TrackLoadListener implements TrackInfoDownloader.DownloadListener {

	final Audio626860 audio;
	final AudioItem item;

	TrackLoadListener(Audio626860 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onStatus(String from, int status) {
		if (status == -3 || status == -1) {
			audio.lastBadHtml = from;
		}
	}
}
