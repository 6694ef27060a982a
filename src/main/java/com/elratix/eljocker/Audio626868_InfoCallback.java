/*
 * Receives tags for one AudioItem and shows dialog 2 with them. Title and description come from
 * the item, while artist, album and year come from the tags, or are left blank when the tags are
 * null. The shoutcast field is always blanked, and every field is set before finishInfoRequest and
 * showDialog are called.
 */
package com.elratix.eljocker;

final class Audio626868_InfoCallback implements TrackTagsListener {

    final Audio626868 audio;
    final AudioItem item;

    Audio626868_InfoCallback(Audio626868 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackTags info) {
        audio.removeDialog(3);
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        if (null != info) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfo();
        audio.showingTrackInfo = true;
        audio.finishInfoRequest();
        audio.showDialog(2);
    }
}
