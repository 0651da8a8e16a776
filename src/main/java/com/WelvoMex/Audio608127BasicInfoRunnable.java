/*
 * Runnable that fills the owner's track-info fields from the item alone: title and description are
 * copied, while artist, album, year and shoutcast are left as empty strings. It then swaps dialog
 * 3 for dialog 2.
 */
package com.WelvoMex;

final class Audio608127BasicInfoRunnable implements Runnable {
	final Audio608127 owner;
	final AudioItem item;

	Audio608127BasicInfoRunnable(Audio608127 activity, AudioItem item) {
		super();
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset restarts at zero for each item shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
