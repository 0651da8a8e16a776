package com.WelvoMex;

/**
 * Bound to one item when created, so a late result is shown for the item that started the fetch.
 */
final class Audio608140StreamInfoListener implements MetadataFetchTask.LoadListener {
    Audio608140StreamInfoListener(final Audio608140 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the returned url. Any other code leaves lastBadHtml unchanged.
        if (code == -3 || code == -1)
            activity.lastBadHtml = url;
    }

    final Audio608140 activity;
    final AudioItem item;
}
