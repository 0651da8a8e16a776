/*
 * Callback that copies a fetched TrackInfo's artist, album and year into the owner, using empty
 * strings when the result is null. It also sets the title and description from the item, resets
 * the scroll, clears the task and pending item, then shows dialog 2.
 */
package com.WelvoMex;

final class Audio608127TrackInfoCallback implements InfoCallback {
	final Audio608127 owner;
	final AudioItem item;

	Audio608127TrackInfoCallback(Audio608127 activity, AudioItem item) {
		super();
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, only with blank details.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
