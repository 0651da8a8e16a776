/*
 * Passes a stream-metadata fetch for one item back to the activity: a load goes to showTrackInfo,
 * and an error can only record the URL.
 */
package com.WelvoMex;

final class Audio608137StreamInfoListener implements MetadataFetchTask.LoadListener {

    final Audio608137 activity;
    final AudioItem item;

    Audio608137StreamInfoListener(Audio608137 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo)
    {
        this.activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Codes -3 and -1 keep the URL in lastBadHtml; every other code leaves it unchanged.
        if(code == -3 || code == -1)
            this.activity.lastBadHtml = url;
    }
}
