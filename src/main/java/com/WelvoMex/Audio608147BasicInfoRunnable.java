/*
 * Opens dialog 2 for an item when no tags were fetched. It closes dialog 3, clears the task and
 * the pending item, resets the scroll, and keeps only the item's title and description.
 */
package com.WelvoMex;

final class Audio608147BasicInfoRunnable implements Runnable {
    final Audio608147 audio;
    final AudioItem item;
    
    Audio608147BasicInfoRunnable(final Audio608147 audio608147, final AudioItem item) {
        this.audio = audio608147;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.infoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
