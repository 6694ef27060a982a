/*
 * Runnable for one AudioItem that removes dialog 3, fills the activity's track-info fields from
 * the item alone, blanking artist, album, year and shoutcast, then sets showingTrackInfo and opens
 * dialog 2.
 */
package com.elratix.eljocker;

final class Audio626864FallbackInfoRunnable
    implements Runnable
{
    Audio626864FallbackInfoRunnable(Audio626864 owner, AudioItem item)
    {
        activity = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio626864.access$5300(activity);
        Audio626864.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio626864.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio626864 activity;
    final AudioItem item;
}
