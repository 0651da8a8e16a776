package com.WelvoMex;

/**
 * Shows dialog 2 with only the item's own title and description, clearing the other fields.
 */
final class ShowBasicInfoRunnable implements Runnable {
	
	final AudioItem item;
	final Audio608146 this$0;

    ShowBasicInfoRunnable(Audio608146 aimediaplayer, AudioItem audioitem) {
        super();
        this$0 = aimediaplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
		this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
