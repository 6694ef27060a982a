/*
 * Takes the title and description from the audio item and the artist, album and year from
 * trackInfo, then binds the fields and shows dialog 2. Unlike the fallback runnable, it calls
 * prepareTrackInfoDialog after the fields are set.
 */
package com.elratix.eljocker;

final class Audio626866InfoCallback
  implements InfoCallback
{
  	final Audio626866 owner;
  	final AudioItem item;

  Audio626866InfoCallback(Audio626866 owner, AudioItem item)
  {
      this.owner = owner;
      this.item = item;
  }

  public final void onTrackInfo(TrackInfo trackInfo)
  {
	  	owner.removeDialog(3);
	    owner.resetTrackInfo();
	    owner.trackInfoTitle = item.title;
	    // A null result still opens the dialog, with those three fields blank instead of missing.
	    if (trackInfo != null)
	    {
	    	owner.trackInfoArtist = trackInfo.artist;
	    	owner.trackInfoAlbum = trackInfo.album;
	    	owner.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
	    }
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.bindTrackInfo();
	    owner.showingTrackInfo = true;
	    owner.prepareTrackInfoDialog();
	    owner.showDialog(2);
  }
}
