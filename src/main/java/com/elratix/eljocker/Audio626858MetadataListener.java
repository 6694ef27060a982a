package com.elratix.eljocker;

final class Audio626858MetadataListener implements CacheStatusTask.Listener {
  final Audio626858 owner;
  final AudioItem   item;

  Audio626858MetadataListener(final Audio626858 owner,
              final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    if(metadata == null) {
      onError(item.uri, -1);
    }
    owner.showTrackInfo(item, metadata);
  }

  public final void onError(final String uri,
                final int      error) {
    // Only error codes -3 and -1 keep the URI on the owner; other codes are ignored.
    if(error == -3
       || error == -1) {
      owner.lastFailedUri = uri;
    }
  }
}
