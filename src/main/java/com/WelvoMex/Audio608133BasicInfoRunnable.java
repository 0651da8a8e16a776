/*
 * Fills the activity's track-info fields for one item from its own title and description alone,
 * sets artist, album, year and shoutcast to empty strings, resets the scroll to 0, and then opens
 * dialog 2.
 */
package com.WelvoMex;

final class Audio608133BasicInfoRunnable implements Runnable {
    final Audio608133 activity;
    final AudioItem item;

    Audio608133BasicInfoRunnable(final Audio608133 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.infoLoadTask = null;
        // The pending item is cleared before the fields are filled, unlike the info callback.
        this.activity.pendingInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // showingTrackInfo becomes true before showDialog(2), so the flag is already set when the
        // dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
