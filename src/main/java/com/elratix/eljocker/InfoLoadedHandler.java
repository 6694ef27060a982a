/*
 * Shows info for one track once its lookup ends: it removes dialog 3, calls stopWorking, and fills
 * the owner's fields from the track title and description and from the info, using empty strings
 * when the info is null. Then it calls shareLastTrack and setViews and shows dialog 2.
 */
package com.elratix.eljocker;

final class InfoLoadedHandler implements InfoCallback {
	final Audio626869 owner;
	final AudioItem track;
	InfoLoadedHandler(Audio626869 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopWorking();
		owner.trackInfoTitle = track.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.shareLastTrack();
		owner.showingTrackInfo = true;
		owner.setViews();
		owner.showDialog(2);
	}
}
