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
        // Only ERROR_NO_STATUS and ERROR_FETCH keep the returned HTML. Other codes are ignored.
        if (n == MetadataFetchTask.ERROR_NO_STATUS || n == MetadataFetchTask.ERROR_FETCH) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
