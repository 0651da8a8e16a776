package com.WelvoMex;

final class Audio608126BasicInfoRunnable implements Runnable {
    final Audio608126 owner;
    final AudioItem item;
    
    Audio608126BasicInfoRunnable(final Audio608126 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Shows the info dialog with only the item's own title and description, leaving every
     * looked-up field empty.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        // Here the pending item is cleared before the fields are filled, the reverse of the order in
        // Audio608126TrackInfoCallback.
        owner.pendingItem = null;
        // Only the item's own title and description are used. The looked-up fields are emptied so
        // an earlier track's values do not show.
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when that dialog is prepared.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
