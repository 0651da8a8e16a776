/*
 * Receives fetched track info for one AudioItem, fills the owner's track-info fields and swaps
 * dialog 3 for dialog 2. A null TrackInfo leaves artist, album and year as empty strings, while
 * title and description always come from the item.
 */
package com.WelvoMex;

final class TrackInfoCallbackImpl implements InfoCallback {
		final private Audio608125 owner;
		final private AudioItem item;
		
		TrackInfoCallbackImpl(final Audio608125 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.trackInfoTitle = item.title;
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
			// Both request fields are cleared before showDialog, marking the request finished.
			owner.pendingTrackInfoItem = null;
			owner.showDialog(2);
		}
	};
