package com.WelvoMex;

/**
 * Callback for one item's track info lookup. It fills the activity's info fields from the result
 * and opens dialog 2.
 */
final class Audio608132TrackInfoCallback implements InfoCallback {
    final AudioItem audioItem;
    final Audio608132 outer;
    
    Audio608132TrackInfoCallback(Audio608132 activity, AudioItem item) {
       outer = activity;
       audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 and clears the finished task before filling in the info fields.
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.sb_trackInfoTitle = audioItem.title;
        // A null result still shows the info view, with empty artist, album and year.
        if(trackInfo != null) {
            // A non-null result is copied as given, so a null artist, album or year passes through
            // unchanged.
            outer.sb_trackInfoArtist = trackInfo.artist;
            outer.sb_trackInfoAlbum = trackInfo.album;
            outer.sb_trackInfoYear = trackInfo.year;
        } else {
            outer.sb_trackInfoArtist = "";
            outer.sb_trackInfoAlbum = "";
            outer.sb_trackInfoYear = "";
        }
        // Shoutcast is always blank here, and the title and description always come from the item.
        outer.sb_trackInfoShoutcast = "";
        outer.sb_trackInfoDescription = audioItem.description;
        outer.resetTrackInfoScroll();
        outer.isShowingTrackInfo = true;
        outer.clearPendingTrackInfoItem();
        // The pending item is cleared after isShowingTrackInfo is set, and dialog 2 opens after the
        // fields are filled.
        outer.showDialog(2);
    }
}
