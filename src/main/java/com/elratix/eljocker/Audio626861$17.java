package com.elratix.eljocker;

/**
 * Fills the activity's info fields for item when track info arrives, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio626861$17 implements InfoCallback {

    final Audio626861 outer;
    final AudioItem item;

    Audio626861$17(Audio626861 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank. Title and
        // description always come from item.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.resetInfoScroll();
        // Fields and infoLoaded are set before showDialog so they are in place when the dialog is
        // shown.
        outer.infoLoaded = true;
        outer.clearPendingItem();
        outer.showDialog(2);
    }
}
