/*
 * Receives the result of a track-info lookup for one item, copies it into the activity's
 * track-info fields and then opens dialog 2. A null result is handled like a lookup with no data:
 * artist, album and year become empty strings. Title and description always come from the item
 * itself.
 */
package com.WelvoMex;

final class Audio608133TrackInfoCallback implements InfoCallback {
    final Audio608133 activity;
    final AudioItem item;

    Audio608133TrackInfoCallback(final Audio608133 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.infoLoadTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is emptied whichever branch ran.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set.
        this.activity.pendingInfoItem = null;
        this.activity.showDialog(2);
    }
}
