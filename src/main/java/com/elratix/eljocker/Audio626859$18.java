package com.elratix.eljocker;

final class Audio626859$18 implements Runnable {
	final Audio626859 this$0;
	final AudioItem val$item;

	Audio626859$18(Audio626859 audio626859, AudioItem audioitem) {
		super();
		this$0 = audio626859;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearInfoTask();
		// Here clearPendingItem runs before the fields are set, unlike in Audio626859$17.
		this$0.clearPendingItem();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoGenre = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoPath = val$item.description;
		this$0.resetInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
