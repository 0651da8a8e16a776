package com.WelvoMex;

/**
 * Load listener bound to one AudioItem, passing metadata results back to the owning Audio608132.
 */
final class Audio608132$16 implements MetadataFetchTask.LoadListener {
    final AudioItem audioItem;
    final Audio608132 outer;
    
    Audio608132$16(Audio608132 audio608132, AudioItem audioitem) {
       outer = audio608132;
       audioItem = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo) {
        outer.onStreamInfoLoaded(audioItem, streaminfo);
    }

    @Override
    public final void onError(String html, int i) {
        // The failing HTML is kept only for ERROR_NO_STATUS and ERROR_FETCH; other errors are ignored.
        if(i == MetadataFetchTask.ERROR_NO_STATUS || i == MetadataFetchTask.ERROR_FETCH) 
            outer.lastBadHtml = html;
    }
}
