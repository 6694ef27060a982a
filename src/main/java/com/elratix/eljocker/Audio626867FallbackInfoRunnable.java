package com.elratix.eljocker;

final class Audio626867FallbackInfoRunnable implements Runnable {
  final Audio626867 owner;
  final AudioItem item;

  Audio626867FallbackInfoRunnable(Audio626867 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // This is a fallback without track info: it shows only the title and description. Unlike the
    // callback version, clearPendingInfoItem runs before the fields are assigned.
    owner.removeDialog(3);
    owner.clearTrackInfoTask();
    owner.clearPendingInfoItem();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
