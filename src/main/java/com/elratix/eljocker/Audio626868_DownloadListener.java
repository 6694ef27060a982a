/*
 * Forwards the metadata fetched for one AudioItem to Audio626868 for display; on error code -3 or
 * -1 it keeps the returned content in lastInfoHtml and ignores any other code.
 */
package com.elratix.eljocker;

final class Audio626868_DownloadListener implements MetadataRequest.Listener {

    final Audio626868 audio;
    final AudioItem item;

    Audio626868_DownloadListener(Audio626868 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String content, int ecode) {
        if (ecode == -3 || ecode == -1) {
            audio.lastInfoHtml = content;
        }
    }
}
