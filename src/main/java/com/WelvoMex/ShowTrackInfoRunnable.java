/*
 * Fills the activity's track-info fields from an item's own title and description, with artist,
 * album, year and shoutcast blank, then removes dialog 3 and shows dialog 2.
 */
package com.WelvoMex;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio608129 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable (Audio608129 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
