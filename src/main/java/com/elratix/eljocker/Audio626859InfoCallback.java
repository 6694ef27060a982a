package com.elratix.eljocker;

final class Audio626859InfoCallback implements InfoCallback {
	final Audio626859 owner;
	final AudioItem item;

	Audio626859InfoCallback(Audio626859 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearInfoTask();
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and genre are blanked rather than kept from the
		// previous track.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoGenre = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		// Always cleared, whatever trackinfo holds.
		owner.trackInfoComment = "";
		owner.trackInfoPath = item.description;
		owner.resetInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
