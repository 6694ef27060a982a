package com.elratix.eljocker;

final class Audio626867$18 implements Runnable {
  final Audio626867 owner;
  final AudioItem item;

  Audio626867$18(Audio626867 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    // This is a fallback without track info: it shows only the title and description. Unlike the
    // callback version, access$5500 runs before the fields are assigned.
    owner.removeDialog(3);
    Audio626867.access$5300(owner);
    Audio626867.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio626867.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
