/*
 * Fills the owner's info fields from the item alone, with title and description from it and
 * artist, album, year and shoutcast blanked, clears the pending task and item, resets scroll to
 * the top, then removes dialog 3 and shows dialog 2.
 */
package com.WelvoMex;

final class ShowBasicInfoRunnable implements Runnable {
	
	final AudioItem item;
	final Audio608146 owner;

    ShowBasicInfoRunnable(Audio608146 player, AudioItem item) {
        super();
        owner = player;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
		owner.infoShoutcast = "";
        owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
