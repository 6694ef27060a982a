/*
 * Takes the result of a track-info lookup, copies it into the owner's display fields and shows
 * dialog 2; ShowTrackInfoRunnable writes the same set of fields.
 */
package com.elratix.eljocker;

/** Listener for track info download results. */
final class TrackInfoCallback implements InfoCallback {

    final Audio626862 owner;
    
    final AudioItem item;
    
    TrackInfoCallback(Audio626862 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the finished lookup cleared before dialog 2 is shown.
        owner.removeDialog(3);
        owner.currentInfoTask = null;
        owner.pendingItem = null;
        
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
                
        // The scroll position goes back to the top for each new result.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

}
