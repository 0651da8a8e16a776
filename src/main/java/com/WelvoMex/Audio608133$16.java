package com.WelvoMex;

final class Audio608133$16 implements MetadataFetchTask.LoadListener {
    final /* synthetic */ Audio608133 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio608133$16(final Audio608133 audioService, final AudioItem val$item) {
        this.this$0 = audioService;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(final StreamInfo streamInfo) {
        // Hands the fetched stream info for this item to the activity.
        this.this$0.showTrackInfo(this.val$item, streamInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
