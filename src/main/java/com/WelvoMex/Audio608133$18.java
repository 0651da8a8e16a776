package com.WelvoMex;

final class Audio608133$18 implements Runnable {
    final /* synthetic */ Audio608133 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio608133$18(final Audio608133 audioService, final AudioItem val$item) {
        this.this$0 = audioService;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoLoadTask = null;
        // The pending item is cleared before the fields are filled, unlike the info callback.
        this.this$0.pendingInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
