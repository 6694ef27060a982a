/*
 * Forwards the downloaded metadata to owner.showTrackInfo. On an error it keeps the returned HTML
 * only for codes -3 and -1 and ignores every other code.
 */
package com.elratix.eljocker;

final class Audio626866MetadataListener
  implements TrackMetadataDownloader.DownloadListener
{
  final Audio626866 owner;
  final AudioItem item;

Audio626866MetadataListener (Audio626866 owner, AudioItem item)
{
	this.owner = owner;
	this.item = item;
}

  public final void onResult(TrackMetadata trackMetadata)
  {
	  owner.showTrackInfo(item, trackMetadata);
  }

  public final void onError(String html, int errorCode)
  {
	  		if ((errorCode != -3) && (errorCode != -1))
		{
		  		return;
		}
	  	owner.lastBadHtml = html;
  }
}
