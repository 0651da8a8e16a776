package com.WelvoMex;

/**
 * Shows the track dialog with only the item's own title and description, with the other fields
 * blank.
 */
final class Audio608137BasicInfoRunnable implements Runnable {

    final Audio608137 activity;
    final AudioItem item;

    Audio608137BasicInfoRunnable(Audio608137 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        // The task reference is cleared in both this path and the callback.
        this.activity.trackInfoTask = null;
        // The pending item is cleared here before the fields are set, the reverse of the order in
        // the callback path.
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // The scroll position starts at 0 for every item shown.
        this.activity.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), the same order as in the callback.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
