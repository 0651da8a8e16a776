package com.WelvoMex;

final class Audio608132$17 implements InfoCallback {
    final AudioItem audioItem;
    final Audio608132 outer;
    
    Audio608132$17(Audio608132 audio608132, AudioItem audioitem) {
       outer = audio608132;
       audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dismisses dialog 3 and clears the pending request before filling in the info fields.
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.sb_trackInfoTitle = audioItem.title;
        // A null result still shows the info view, with empty artist, album and year.
        if(trackinfo != null) {
            outer.sb_trackInfoArtist = trackinfo.artist;
            outer.sb_trackInfoAlbum = trackinfo.album;
            outer.sb_trackInfoYear = trackinfo.year;
        } else {
            outer.sb_trackInfoArtist = "";
            outer.sb_trackInfoAlbum = "";
            outer.sb_trackInfoYear = "";
        }
        // Shoutcast is always blank here, and the title and description always come from the item.
        outer.sb_trackInfoShoutcast = "";
        outer.sb_trackInfoDescription = audioItem.description;
        outer.showTrackInfoView();
        outer.isShowingTrackInfo = true;
        outer.refreshTrackInfoViews();
        // Views are refreshed after isShowingTrackInfo is set, and dialog 2 opens after the fields
        // are filled.
        outer.showDialog(2);
    }
}
