package com.elratix.eljocker;

final class Audio626858MetadataListener implements DownloadListener {
  final Audio626858 owner;
  final AudioItem   item;

  Audio626858MetadataListener(final Audio626858 owner,
              final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(final String html,
                final int      error) {
    // Only error codes -3 and -1 keep the HTML on the owner; other codes are ignored.
    if(error == -3
       || error == -1) {
      owner.lastHtml = html;
    }
  }
}
