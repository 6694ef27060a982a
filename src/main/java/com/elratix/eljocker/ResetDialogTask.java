/*
 * Shows a track with no looked-up info: it removes dialog 3 and calls stopWorking and setViews
 * before the fields are set. It keeps the track's title and description and empties the other info
 * fields, then shares the last track and shows dialog 2.
 */
package com.elratix.eljocker;

final class ResetDialogTask implements Runnable {
	final Audio626869 owner;
	final AudioItem track;
	ResetDialogTask(Audio626869 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopWorking();
		owner.setViews();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.shareLastTrack();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
