package com.WelvoMex;

final class Audio608139$17 implements InfoCallback {

	final Audio608139 owner;
	final AudioItem item;
	
	Audio608139$17(Audio608139 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
		// got tag info
		owner.removeDialog(3);
		Audio608139.access$5300(owner);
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
		Audio608139.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio608139.access$5500(owner);
		owner.showDialog(2);
	}
	
}
