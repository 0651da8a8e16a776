/*
 * Fills the activity's track-info fields from a lookup result for one item, then opens dialog 2. A
 * null result empties artist, album and year, while title and description always come from the
 * item. Shoutcast is always emptied and the scroll is reset to 0.
 */
package com.WelvoMex;

final class Audio608137TrackInfoCallback implements InfoCallback {

    final Audio608137 activity;
    final AudioItem item;

    Audio608137TrackInfoCallback(Audio608137 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The pending item is cleared after every field and flag is set, so it stays set until
        // just before the dialog opens.
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
