/*
 * Fills the owner's info fields from the item alone, leaving artist, album, year and shoutcast
 * blank, then removes dialog 3 and shows dialog 2.
 */
package com.elratix.eljocker;

final class Audio626861FallbackInfoRunnable implements Runnable {

    final Audio626861 owner;
    final AudioItem item;

    Audio626861FallbackInfoRunnable(Audio626861 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearInfoTask();
        owner.clearPendingItem();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.resetInfoScroll();
        owner.infoLoaded = true;
        // Dialog 2 is shown only after every field is filled and infoLoaded is set.
        owner.showDialog(2);
    }
}
