package com.WelvoMex;

/**
 * Load listener bound to one AudioItem, passing metadata results back to the owning Audio608132.
 */
final class Audio608132StreamInfoListener implements MetadataFetchTask.LoadListener {
    final AudioItem audioItem;
    final Audio608132 outer;
    
    Audio608132StreamInfoListener(Audio608132 activity, AudioItem item) {
       outer = activity;
       audioItem = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        // Results go to onStreamInfoLoaded with the item captured at construction, not any item
        // selected later.
        outer.onStreamInfoLoaded(audioItem, streamInfo);
    }

    /**
     * A later matching error overwrites lastBadHtml. It is never cleared here.
     */
    @Override
    public final void onError(String url, int code) {
        // The failing URL is kept only for ERROR_NO_STATUS and ERROR_FETCH; other errors are
        // ignored.
        if(code == MetadataFetchTask.ERROR_NO_STATUS || code == MetadataFetchTask.ERROR_FETCH) 
            outer.lastBadHtml = url;
    }
}
