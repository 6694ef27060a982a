package com.elratix.eljocker;

final class Audio626864$17
    implements TrackInfoListener
{
    Audio626864$17(Audio626864 this$0, AudioItem audioItem)
    {
        activity = this$0;
        this.item = audioItem;
    }

    /**
     * Artist, album and year fall back to empty strings when no track info arrived.
     * showingTrackInfo is set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio626864.access$5300(activity);
        activity.trackInfoTitle = item.title;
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
        // The shoutcast field is always cleared on this path.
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
