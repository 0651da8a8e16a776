package com.WelvoMex;

/**
 * Job to display track info.
 * 
 */
final class Audio608128BasicInfoRunnable implements Runnable {
	final Audio608128 activity;
	final AudioItem item;
	
	Audio608128BasicInfoRunnable(
			final Audio608128 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		// Unlike the callback above, the pending item is cleared here before the fields are set.
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// Only title and description come from the item. The other text fields are emptied so
		// dialog 2 shows nothing from a previous track.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Scroll position resets to the top on every display.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
