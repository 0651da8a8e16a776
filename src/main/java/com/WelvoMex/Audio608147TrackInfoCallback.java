/*
 * Shows fetched tags for one item in dialog 2. After dialog 3 closes and the finished task is
 * cleared, the title and description come from the item. Artist, album and year come from the
 * TrackInfo, the shoutcast field is blanked and the scroll is reset.
 */
package com.WelvoMex;

final class Audio608147TrackInfoCallback implements InfoCallback {
    final Audio608147 audio;
    final AudioItem item;
    
    Audio608147TrackInfoCallback(final Audio608147 audio608147, final AudioItem item) {
        this.audio = audio608147;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else {
            // Empty strings rather than null are stored, so the values shown in dialog 2
            // are blank.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.infoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // pendingInfoItem is cleared last, just before the dialog opens, whereas the basic
        // runnable clears it before filling any field.
        this.audio.pendingInfoItem = null;
        this.audio.showDialog(2);
    }
}
