package com.WelvoMex;

/**
 * Remembers the raw text for status codes -3 and -1 only; the result itself goes to showTrackInfo
 * for the captured item.
 */
final class Audio608137$16 implements MetadataFetchTask.LoadListener {

    final Audio608137 this$0;
    final AudioItem val$item;

    Audio608137$16(Audio608137 audio608137, AudioItem audioitem)
    {
        this.this$0 = audio608137;
        this.val$item = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo downloadresult)
    {
        this.this$0.showTrackInfo(val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Other status codes leave lastBadHtml unchanged.
        if(i == -3 || i == -1)
            this.this$0.lastBadHtml = s;
    }
}
