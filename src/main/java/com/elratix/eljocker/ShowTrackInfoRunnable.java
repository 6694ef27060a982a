/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, then replaces dialog 3 with dialog 2.
 */
package com.elratix.eljocker;

/** Displays the track information dialog without downloaded details */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio626862 owner;
    
    final AudioItem item;

    ShowTrackInfoRunnable(Audio626862 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Clearing currentInfoTask and pendingItem here leaves no lookup marked as outstanding
        // once dialog 2 opens.
        owner.removeDialog(3);
        owner.currentInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
}
