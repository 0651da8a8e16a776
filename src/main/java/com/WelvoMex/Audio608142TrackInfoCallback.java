/*
 * Shows tag data for one item in dialog 2 after closing dialog 3 and clearing the finished task.
 * Title and description always come from the item, and artist, album and year come from the
 * TrackInfo when it is present.
 */
package com.WelvoMex;

final class Audio608142TrackInfoCallback
	implements InfoCallback {
	final Audio608142 activity;
	final AudioItem item;


	Audio608142TrackInfoCallback(Audio608142 activity, AudioItem audioItem){
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
    	this.activity.removeDialog(3);
    	this.activity.trackInfoTask = null;

		this.activity.trackInfoTitle = this.item.title;
		
		if( trackinfo != null )
		{
			this.activity.trackInfoArtist = trackinfo.artist;
			this.activity.trackInfoAlbum = trackinfo.album;
			this.activity.trackInfoYear = trackinfo.year;
		}
		else
		{
			// Clear existing track info.
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;

		// The pending item is cleared only after all fields are filled, the reverse of the order
		// used by the basic runnable.
		this.activity.trackInfoItem = null;

        this.activity.showDialog(2);
	}
}
