package com.elratix.eljocker;

final class Audio626859InfoCallback implements InfoCallback {
	final Audio626859 owner;
	final AudioItem item;

	Audio626859InfoCallback(Audio626859 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearInfoTask();
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked rather than kept from the
		// previous track.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, whatever info holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
