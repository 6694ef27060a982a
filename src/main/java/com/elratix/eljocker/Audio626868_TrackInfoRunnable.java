/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast blank. This matches the null-tags case of the info callback, except that
 * finishInfoRequest is called before the fields are filled.
 */
package com.elratix.eljocker;

final class Audio626868_TrackInfoRunnable implements Runnable {

    final Audio626868 audio;
    final AudioItem item;

    Audio626868_TrackInfoRunnable(Audio626868 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.prepareTrackInfo();
        audio.finishInfoRequest();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
