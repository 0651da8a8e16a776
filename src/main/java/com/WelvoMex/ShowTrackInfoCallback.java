/*
 * Fills the owner's info fields when track info arrives: artist, album and year come from the
 * TrackInfo or are blanked when it is null, while title and description always come from the item.
 * It then clears the pending task and item, resets scroll, removes dialog 3 and shows dialog 2.
 */
package com.WelvoMex;

final class ShowTrackInfoCallback implements InfoCallback {
	
    final AudioItem item;
	final Audio608146 owner;

    ShowTrackInfoCallback(Audio608146 player, AudioItem item) {
        super();
        owner = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.infoTitle = item.title;
        if(trackInfo != null)
        {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
        }
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
        owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
