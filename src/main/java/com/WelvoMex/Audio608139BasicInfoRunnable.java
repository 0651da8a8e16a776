/*
 * Runnable that shows track info for an item from its title and description alone, empties the
 * other text fields, resets the scroll and opens dialog 2.
 */
package com.WelvoMex;

final class Audio608139BasicInfoRunnable implements Runnable {

	final Audio608139 owner;
	final AudioItem item;
	
	Audio608139BasicInfoRunnable(Audio608139 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		// The task and the pending item are both cleared before the fields are filled.
		owner.pendingItem = null;

			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
	}
	
}
