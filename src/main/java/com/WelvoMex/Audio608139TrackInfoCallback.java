/*
 * Fills the owner's track-info fields for one item and opens dialog 2 after closing dialog 3.
 * Title and description always come from the item. Artist, album and year come from the TrackInfo,
 * or are blanked when it is null. The shoutcast field is always blank.
 */
package com.WelvoMex;

final class Audio608139TrackInfoCallback implements InfoCallback {

	final Audio608139 owner;
	final AudioItem item;
	
	Audio608139TrackInfoCallback(Audio608139 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// got tag info
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo!=null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description; 
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
	
}
