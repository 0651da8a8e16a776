/*
 * Runnable that shows track info built only from the item's title and description, with every
 * other text field emptied and the scroll reset to 0, then opens dialog 2.
 */
package com.WelvoMex;

final class Audio608136BasicInfoRunnable implements Runnable {
	final Audio608136 activity;
	final AudioItem item;

	Audio608136BasicInfoRunnable(final Audio608136 audio, final AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		// Both the task and the pending item are cleared before any field is set.
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
