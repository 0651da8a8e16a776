/*
 * Copies a track-info lookup result for one item into the activity and opens dialog 2. When the
 * result is null, artist, album and year are set to empty strings. Title and description always
 * come from the item.
 */
package com.WelvoMex;

final class Audio608136TrackInfoCallback implements InfoCallback {
	final Audio608136 activity;
	final AudioItem item;

	Audio608136TrackInfoCallback(final Audio608136 audio, final AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
			// Shoutcast is set to an empty string in both branches.
			this.activity.trackInfoShoutcast = "";
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
		}
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// The pending item is cleared only after showingTrackInfo is set, just before the dialog
		// opens.
		this.activity.pendingTrackInfoItem = null;
		this.activity.showDialog(2);
	}
}
