package com.WelvoMex;

final class Audio608133$17 implements InfoCallback {
    final /* synthetic */ Audio608133 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio608133$17(final Audio608133 audioService, final AudioItem val$item) {
        this.this$0 = audioService;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the fields are refilled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.infoLoadTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year become empty strings, so no earlier track's
        // values remain.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set.
        this.this$0.pendingInfoItem = null;
        this.this$0.showDialog(2);
    }
}
