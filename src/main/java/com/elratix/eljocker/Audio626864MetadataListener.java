/*
 * HtmlFetcher listener for one AudioItem that passes each successful result, with the item, to
 * Audio626864.access$3300.
 */
package com.elratix.eljocker;

final class Audio626864MetadataListener
    implements HtmlFetcher.ResultListener
{
    Audio626864MetadataListener(Audio626864 owner, AudioItem item)
    {
        activity = owner;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        Audio626864.access$3300(activity, item, result);
    }

    @Override
    public final void onError(String html, int error)
    {
        // Only error codes -3 and -1 keep the page in lastBadHtml; other errors are ignored.
        if (error == -3 || error == -1)
            activity.lastBadHtml = html;
    }

    final Audio626864 activity;
    final AudioItem item;
}
