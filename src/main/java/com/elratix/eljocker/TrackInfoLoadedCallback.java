/*
 * Callback that runs once track info arrives. It dismisses dialog 3 and takes the title and
 * description from the AudioItem, and the artist, album and year from the TrackInfo. It then
 * rebuilds the artwork and shows dialog 2.
 */
package com.elratix.eljocker;

final class TrackInfoLoadedCallback implements InfoCallback {

	final Audio626863 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio626863 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {

		this.audio.removeDialog(3);

		this.audio.clearTrackMetadata();

		// update view state
		this.audio.trackInfoTitle = this.item.title;
		// A null TrackInfo is accepted, and the three fields become empty strings rather than
		// null, as in TrackInfoFallbackRunnable.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.createArtwork();

		// display the dialog
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
