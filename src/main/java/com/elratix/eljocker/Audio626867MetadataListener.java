package com.elratix.eljocker;

/**
 * Passes a fetch result for item on to owner. Failures only record HTML.
 */
final class Audio626867MetadataListener implements CacheStatusTask.Listener {
  final Audio626867 owner;
  final AudioItem item;

  Audio626867MetadataListener(Audio626867 owner, AudioItem    item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    // A page that could not be had counts as a failure, so the stream is not fetched again.
    if (metadata == null) {
      onError(item.uri, -1);
    }
    Audio626867.onTrackInfoLoaded(owner, item, metadata);
  }

  public final void onError(String html, int errorCode) {
    // Only these two codes keep the HTML; any other error is dropped.
    if ( (errorCode == -3) || (errorCode == -1) ) {
      owner.lastBadHtml = html;
    }
  }
}
