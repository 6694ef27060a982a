/*
 * Forwards a metadata fetch result for one item to its owner. On failure it keeps the reason text
 * in the owner's lastBadHtml only for failure ids -3 and -1 and ignores all other failures.
 */
package com.elratix.eljocker;

final class Audio626865MetadataListener
    implements MetadataFetchTask.ResultListener
{
    @Override
    public final void onResult(FetchResult fetchResult)
    {
        audio.handleFetchResult(item, fetchResult);
    }

    @Override
    public final void onFailure(String reason, int failureID)
    {
        if ((failureID == -3) || (failureID == -1)) audio.lastBadHtml = reason;
    }

    final Audio626865 audio;
    final AudioItem item;

    Audio626865MetadataListener(Audio626865 owner, AudioItem item)
    {
        audio = owner;
        this.item = item;
    }
}
