package com.WelvoMex;

final class Audio608142$17
	implements InfoCallback {
	final Audio608142 this$0;
	final AudioItem val$mLastAudioItem;


	Audio608142$17(Audio608142 activity, AudioItem audioItem){
		this.this$0 = activity;
		this.val$mLastAudioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
    	this.this$0.removeDialog(3);
    	this.this$0.trackInfoTask = null;

		this.this$0.trackInfoTitle = this.val$mLastAudioItem.title;
		
		// With no track info, the fields are cleared so values from the previous track are not
		// shown.
		if( trackinfo != null )
		{
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			// Clear existing track info.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$mLastAudioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;

		this.this$0.trackInfoItem = null;

        // Shown last, after every track info field has been set.
        this.this$0.showDialog(2);
	}
}
