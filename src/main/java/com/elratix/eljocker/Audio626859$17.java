package com.elratix.eljocker;

final class Audio626859$17 implements InfoCallback {
	final Audio626859 this$0;
	final AudioItem val$item;

	Audio626859$17(Audio626859 audio626859, AudioItem audioitem) {
		super();
		this$0 = audio626859;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.clearInfoTask();
		this$0.trackInfoTitle = val$item.title;
		// With no track info, artist, album and genre are blanked rather than kept from the
		// previous track.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoGenre = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoGenre = "";
		}
		// Always cleared, whatever trackinfo holds.
		this$0.trackInfoComment = "";
		this$0.trackInfoPath = val$item.description;
		this$0.resetInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.clearPendingItem();
		this$0.showDialog(2);
	}
}
