package com.elratix.eljocker;

/** Download listener for track details. */
final class MetadataDownloadListener implements CacheStatusTask.Listener {

    final AudioItem item;
    
    final Audio626862 owner;
    
    MetadataDownloadListener(Audio626862 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
		// A status page that could not be had is recorded as bad (code -1), so the next request
		// for this stream skips the fetch.
		if (result == null) {
			onError(item.uri, -1);
		}
		// Parsing the fetched result is left entirely to the owner.
		owner.showTrackInfo(item, result);
	}

	public final void onError(String uri, int code) {
		// keep the stream URI only for these error codes
	    switch(code) {
	    	// Only codes -3 and -1 store the URI in owner.lastBadHtml; any other code leaves
	    	// the previous value.
	    	case -3:
	    	case -1:
	    		owner.lastBadHtml = uri;
	    		break;
	    	default:
	    		break;
	    }
	}
}
