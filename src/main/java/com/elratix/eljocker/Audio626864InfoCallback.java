/*
 * Track-info listener for one AudioItem: it removes dialog 3, copies the item's title and
 * description and the fetched artist, album and year into the activity, then sets showingTrackInfo
 * and opens dialog 2.
 */
package com.elratix.eljocker;

final class Audio626864InfoCallback
    implements TrackInfoListener
{
    Audio626864InfoCallback(Audio626864 owner, AudioItem item)
    {
        activity = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio626864.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, matching what
        // Audio626864FallbackInfoRunnable shows.
        if(trackInfo != null)
        {
        	activity.trackInfoArtist = trackInfo.artist;
        	activity.trackInfoAlbum = trackInfo.album;
        	activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio626864.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio626864.access$5500(activity);
        activity.showDialog(2);
    }

    final Audio626864 activity;
    final AudioItem item;
}
