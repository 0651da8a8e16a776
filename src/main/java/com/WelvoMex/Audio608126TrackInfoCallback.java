/*
 * Fills the owner's track info fields from the fixed item and the tags read for it, then replaces
 * the owner's dialog 3 with dialog 2.
 */
package com.WelvoMex;

final class Audio608126TrackInfoCallback implements InfoCallback {
    final Audio608126 owner;
    final AudioItem item;
    
    Audio608126TrackInfoCallback(final Audio608126 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = this.item.title;
        // A null result, which AssetInfoTask gives on failure, blanks artist, album and year so no
        // value from an earlier track remains.
        if (trackInfo != null) {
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
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog is
        // shown.
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
