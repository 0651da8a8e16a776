package com.WelvoMex;

final class Audio608137$17 implements InfoCallback {

    final Audio608137 this$0;
    final AudioItem val$item;

    Audio608137$17(Audio608137 audio608137, AudioItem audioitem)
    {
        this.this$0 = audio608137;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Removes dialog 3 before showing dialog 2 so only one of them is up.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with empty artist, album and year instead of
        // values left from an earlier track.
        if(trackinfo != null)
        {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, because track info never supplies this field.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
