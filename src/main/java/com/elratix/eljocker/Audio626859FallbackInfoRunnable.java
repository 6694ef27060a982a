/*
 * When run, closes the owner's dialog 3 and clears its info task and pending item. It then fills
 * the track info fields from the item alone, keeping its title and description and blanking the
 * rest, marks the info as showing and opens dialog 2.
 */
package com.elratix.eljocker;

final class Audio626859FallbackInfoRunnable implements Runnable {
	final Audio626859 owner;
	final AudioItem item;

	Audio626859FallbackInfoRunnable(Audio626859 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearInfoTask();
		// Here clearPendingItem runs before the fields are set, unlike in Audio626859InfoCallback.
		owner.clearPendingItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
