/*
 * When track info arrives, copies artist, album and year into audio's fields, and the title and
 * description from the AudioItem. It then refreshes ratings and replaces dialog 3 with dialog 2.
 */
package com.elratix.eljocker;

final class TrackInfoHandler implements InfoCallback {
	final Audio626860 audio;
	final AudioItem item;
	TrackInfoHandler(Audio626860 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.initTrackInfoDialogState();

		audio.trackInfoTitle = item.title;
		// A null trackInfo still shows dialog 2, with artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateRotation();
		audio.webViewResponseReceived = true;

		audio.updateRatingValuesFromServer();

		audio.showDialog(2);
	}

}
