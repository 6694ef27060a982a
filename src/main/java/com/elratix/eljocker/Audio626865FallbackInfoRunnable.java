/*
 * Shows the track-info dialog for an item using only its own title and description. It first
 * removes dialog 3 and cancels any pending info request, then blanks the artist, album, year and
 * shoutcast fields.
 */
package com.elratix.eljocker;

final class Audio626865FallbackInfoRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio626865 audio;
    final AudioItem item;

    Audio626865FallbackInfoRunnable(Audio626865 owner, AudioItem item)
    {
        audio = owner;
        this.item = item;
    }
}
