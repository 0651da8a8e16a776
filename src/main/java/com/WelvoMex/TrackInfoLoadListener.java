/*
 * Receives track info for one item and fills the activity's track-info fields, taking artist,
 * album and year from the result, then clears the pending task and item, removes dialog 3 and
 * shows dialog 2.
 */
package com.WelvoMex;

final class TrackInfoLoadListener implements InfoCallback {
	final Audio608129 activity;
	final AudioItem item;
	
	TrackInfoLoadListener (Audio608129 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with only the item's title and description filled.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
