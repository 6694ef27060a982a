/*
 * Fills the owner's track-info fields from the audio item alone when no metadata is available. It
 * keeps the title and description, blanks artist, album, year and shoutcast, binds the fields and
 * shows dialog 2.
 */
package com.elratix.eljocker;

final class Audio626866FallbackInfoRunnable
  implements Runnable
{
	final Audio626866 owner;
	final AudioItem item;
  Audio626866FallbackInfoRunnable(Audio626866 owner, AudioItem item)
  {
      this.owner = owner;
      this.item = item;
  }

  public final void run()
  {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.bindTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
