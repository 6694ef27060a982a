package com.elratix.eljocker;

/**
 * Gives the same result as a null TrackInfo callback: dialog 2 with only item's title and
 * description filled.
 */
final class Audio626861$18 implements Runnable {

    final Audio626861 outer;
    final AudioItem item;

    Audio626861$18(Audio626861 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.clearPendingItem();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.resetInfoScroll();
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
