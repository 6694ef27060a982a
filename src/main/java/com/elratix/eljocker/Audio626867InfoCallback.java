/*
 * Once track info arrives, this callback closes dialog 3 and clears the owner's pending task. It
 * then fills the owner's track-info fields from the item and the result, and shows dialog 2.
 */
package com.elratix.eljocker;

final class Audio626867InfoCallback implements InfoCallback {
  final Audio626867 owner;
  final AudioItem item;
  
  Audio626867InfoCallback(Audio626867 owner,    AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.clearTrackInfoTask();
    owner.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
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
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.clearPendingInfoItem();
    owner.showDialog(2);
  }
}
