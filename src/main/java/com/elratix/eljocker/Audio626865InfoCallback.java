/*
 * Receives the result of a track-info lookup for one item and shows the track-info dialog with it.
 * Title and description come from the item; artist, album and year come from the result, or are
 * empty strings when the result is null.
 */
package com.elratix.eljocker;

final class Audio626865InfoCallback
    implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        // Here the dialog is prepared only after every field is filled and updated.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio626865 audio;
    final AudioItem item;

    Audio626865InfoCallback(Audio626865 owner, AudioItem item)
    {
        audio = owner;
        this.item = item;
    }
}
