package com.WelvoMex;

/**
 * Fills the player's info fields for one item and shows dialog 2, replacing dialog 3.
 */
final class ShowTrackInfoCallback implements InfoCallback {
	
    final AudioItem item;
	final Audio608146 this$0;

    ShowTrackInfoCallback(Audio608146 aimediaplayer, AudioItem audioitem) {
        super();
        this$0 = aimediaplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.infoTitle = item.title;
        if(trackinfo != null)
        {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
        }
		else
		{
			// Without track info the fields are cleared so values from an earlier item do not
			// carry over.
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
