/*
 * Fills Audio626863's track-info fields from the AudioItem alone: title and description come from
 * the item, and artist, album, year and shoutcast are set to empty strings. It then dismisses
 * dialog 3, rebuilds the artwork and shows dialog 2.
 */
package com.elratix.eljocker;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio626863 audio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio626863 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		this.audio.removeDialog(3);

		this.audio.clearTrackMetadata();

		// fall back to the AudioItem's details
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.createArtwork();

		// and display the dialog
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
