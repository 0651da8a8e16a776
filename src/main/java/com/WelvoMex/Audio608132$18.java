package com.WelvoMex;

final class Audio608132$18 implements Runnable {
    final AudioItem audioItem;
    final Audio608132 outer;
    
    Audio608132$18(Audio608132 audio608132l, AudioItem audioitem) {
      outer = audio608132l;
      audioItem = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        // Views are refreshed before the fields are set and before isShowingTrackInfo is set,
        // unlike the callback path in $17.
        outer.refreshTrackInfoViews();
        outer.sb_trackInfoTitle = audioItem.title;
        outer.sb_trackInfoArtist = "";
        outer.sb_trackInfoAlbum = "";
        outer.sb_trackInfoYear = "";
        outer.sb_trackInfoShoutcast = "";
        outer.sb_trackInfoDescription = audioItem.description;
        outer.showTrackInfoView();
        outer.isShowingTrackInfo = true;
        outer.showDialog(2);
    }
}
