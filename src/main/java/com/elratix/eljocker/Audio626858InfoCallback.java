/*
 * Takes fetched track info for an item, closes dialog 3 and the progress, copies artist, album and
 * year onto the owner, then prepares and shows dialog 2.
 */
package com.elratix.eljocker;

final class Audio626858InfoCallback implements InfoCallback {
  final Audio626858 owner;
  final AudioItem   item;

  Audio626858InfoCallback(final Audio626858 owner,
              final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    owner.removeDialog(3);
    owner.hideTrackInfoProgress();
    owner.trackInfoTitle = item.title;
    // A null info still opens the dialog, with artist, album and year left empty.
    owner.trackInfoArtist = null == info? "": info.artist;
    owner.trackInfoAlbum = null == info? "": info.album;
    owner.trackInfoYear = null == info? "": info.year;
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
