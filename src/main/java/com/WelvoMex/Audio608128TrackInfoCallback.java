/*
 * Callback that turns a fetched TrackInfo into the activity's track-info fields and opens dialog
 * 2. Artist, album and year come from the result, or become empty strings when it is null. Title
 * and description come from the item whatever the result, and the shoutcast field is blanked.
 */
package com.WelvoMex;

/**
 * Callback to process downloaded track information.
 * 
 */
final class Audio608128TrackInfoCallback implements InfoCallback {
	final Audio608128 activity;
	final AudioItem item;
	Audio608128TrackInfoCallback(
			final Audio608128 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with blank details.
		if(null != trackInfo) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
			
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		
		// The scroll offset restarts at zero for each item shown.
		this.activity.trackInfoScrollY = 0;
		// showingTrackInfo is set before the pending item is cleared.
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackInfoItem = null;
		this.activity.showDialog(2);
	}
}
