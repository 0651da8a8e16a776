/*
 * Relays a stream metadata fetch's outcome to the owning screen; a success goes to showTrackInfo
 * with the fixed item.
 */
package com.WelvoMex;

final class Audio608126StreamInfoListener implements com.WelvoMex.MetadataFetchTask.LoadListener {
    final Audio608126 owner;
    final AudioItem item;
    
    Audio608126StreamInfoListener(final Audio608126 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final StreamInfo streamInfo) {
        owner.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only error codes -3 and -1 record the returned text as lastBadHtml; other errors change
        // nothing here.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = lastBadHtml;
        }
    }
}
