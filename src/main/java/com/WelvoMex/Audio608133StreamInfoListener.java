package com.WelvoMex;

/**
 * Load listener bound to one AudioItem, so results are reported for that item rather than any
 * later selection.
 */
final class Audio608133StreamInfoListener implements MetadataFetchTask.LoadListener {
    final Audio608133 activity;
    final AudioItem item;

    Audio608133StreamInfoListener(final Audio608133 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamInfo streamInfo) {
        // Hands the fetched stream info for this item to the activity.
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_NO_STATUS and ERROR_FETCH keep the URL. Other codes are ignored.
        if (code == MetadataFetchTask.ERROR_NO_STATUS || code == MetadataFetchTask.ERROR_FETCH) {
            // A later matching error overwrites the earlier URL.
            this.activity.lastBadHtml = url;
        }
    }
}
