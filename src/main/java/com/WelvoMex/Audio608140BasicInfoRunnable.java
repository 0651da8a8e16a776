/*
 * Shows the track info dialog for an item when no tags were fetched. It closes the progress dialog
 * and clears the pending task and item. It then stores the item's title and description with blank
 * artist, album, year and shoutcast fields, resets the scroll and opens the track info dialog.
 */
package com.WelvoMex;

final class Audio608140BasicInfoRunnable implements Runnable {
    Audio608140BasicInfoRunnable(final Audio608140 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void run() {
        activity.removeDialog(Audio608140.DIALOG_PROGRESS_ID);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackScrollReset();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio608140.DIALOG_TRACK_INFO_ID);
    }

    final Audio608140 activity;
    final AudioItem item;
}
