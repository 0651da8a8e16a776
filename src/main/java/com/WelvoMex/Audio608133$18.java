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
        Audio608133.resetTrackInfo(this.this$0);
        // Called before the fields are filled, unlike the info callback. updateTrackInfoViews
        // below then shows the new values.
        Audio608133.refreshTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio608133.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
