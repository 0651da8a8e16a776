package com.WelvoMex;

/**
 * Shows dialog 2 using only the item's title and description. Artist, album, year and shoutcast
 * are set to empty strings.
 */
final class Audio608132BasicInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Audio608132 outer;
    
    Audio608132BasicInfoRunnable(Audio608132 activity, AudioItem item) {
      outer = activity;
      audioItem = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        // The pending item is cleared before the fields are set and before isShowingTrackInfo is
        // set, unlike the path of the track-info callback.
        outer.clearPendingTrackInfoItem();
        outer.sb_trackInfoTitle = audioItem.title;
        // Overwritten so that values from an earlier track do not remain.
        outer.sb_trackInfoArtist = "";
        outer.sb_trackInfoAlbum = "";
        outer.sb_trackInfoYear = "";
        outer.sb_trackInfoShoutcast = "";
        outer.sb_trackInfoDescription = audioItem.description;
        outer.resetTrackInfoScroll();
        outer.isShowingTrackInfo = true;
        outer.showDialog(2);
    }
}
