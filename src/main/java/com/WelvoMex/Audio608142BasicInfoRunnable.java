/*
 * Opens dialog 2 for an item without fetched tags. It closes dialog 3, clears the task and the
 * pending item, and keeps only the item's title and description, with artist, album, year and
 * shoutcast blank.
 */
package com.WelvoMex;

final class Audio608142BasicInfoRunnable implements Runnable {
	final Audio608142 activity;
	final AudioItem item;


	Audio608142BasicInfoRunnable(Audio608142 activity, AudioItem audioItem){
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
    	this.activity.removeDialog(3);
    	this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        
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
