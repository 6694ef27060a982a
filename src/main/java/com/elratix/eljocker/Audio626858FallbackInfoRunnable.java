/*
 * Shows dialog 2 for an item using only its title and description, after closing dialog 3 and the
 * track info progress; artist, album, year and shoutcast are set to empty strings.
 */
package com.elratix.eljocker;

final class Audio626858FallbackInfoRunnable implements Runnable {
  final Audio626858 owner;
  final AudioItem   item;

  Audio626858FallbackInfoRunnable(final Audio626858 owner,
                  final AudioItem   item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.hideTrackInfoProgress();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
