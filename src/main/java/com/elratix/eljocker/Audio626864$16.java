package com.elratix.eljocker;

/**
 * Listener bound to one audio item. Results go back to the activity together with that item.
 */
final class Audio626864$16
    implements HtmlFetcher.ResultListener
{
    Audio626864$16(Audio626864 this$0, AudioItem audioItem)
    {
        activity = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        Audio626864.access$3300(activity, item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message. Other error codes are ignored.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    final Audio626864 activity;
    final AudioItem item;
}
