/*
 * Takes the track info for item, fills the owner's info fields from the item's title and
 * description and from the info's artist, album and year, then removes dialog 3 and shows dialog
 * 2.
 */
package com.elratix.eljocker;

final class Audio626861InfoCallback implements InfoCallback {

    final Audio626861 owner;
    final AudioItem item;

    Audio626861InfoCallback(Audio626861 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearInfoTask();
        owner.infoTitle = item.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The shoutcast field is blank on this path even when info is present.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.resetInfoScroll();
        owner.infoLoaded = true;
        owner.clearPendingItem();
        owner.showDialog(2);
    }
}
