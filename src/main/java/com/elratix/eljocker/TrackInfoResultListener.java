/*
 * Download listener that passes the metadata it receives, together with its stored AudioItem, to
 * Audio626863.showTrackInfo.
 */
package com.elratix.eljocker;

final class TrackInfoResultListener implements DownloadListener {

	final Audio626863 audio;
	final AudioItem item;

	TrackInfoResultListener(Audio626863 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.audio.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onStatus(String html, int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML in lastBadHtml, and every other code
		// is ignored.
		switch (statusCode) {
			case -3:
			case -1:
				this.audio.lastBadHtml = html;
				break;
		}
	}

}
