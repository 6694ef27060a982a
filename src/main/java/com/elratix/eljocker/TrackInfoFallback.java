/*
 * Fills audio's track-info fields from the AudioItem alone: title and description are copied, and
 * artist, album, year and shoutcast are left empty. It then refreshes ratings, marks the response
 * received, and replaces dialog 3 with dialog 2.
 */
package com.elratix.eljocker;

final class TrackInfoFallback implements Runnable {
	final Audio626860 audio;
	final AudioItem item;
	TrackInfoFallback(Audio626860 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.initTrackInfoDialogState();
		audio.updateRatingValuesFromServer();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateRotation();
		audio.webViewResponseReceived = true;
		audio.showDialog(2);
	}
}
