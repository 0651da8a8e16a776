package com.WelvoMex;

final class Audio608142$18 implements Runnable {
	final Audio608142 this$0;
	final AudioItem val$mLastAudioItem;


	Audio608142$18(Audio608142 activity, AudioItem audioItem){
		this.this$0 = activity;
		this.val$mLastAudioItem = audioItem;
	}

	@Override
	public final void run() {
    	this.this$0.removeDialog(3);
    	this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        
        // Same fields as the track info callback, but with no metadata, so artist, album and year
        // are left empty.
        this.this$0.trackInfoTitle = this.val$mLastAudioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";

		this.this$0.trackInfoShoutcast = "";
        
        this.this$0.trackInfoDescription = this.val$mLastAudioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
	}
}
