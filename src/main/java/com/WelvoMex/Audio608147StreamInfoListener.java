/*
 * Delivers one metadata fetch result for an item back to the audio activity. A loaded StreamInfo
 * is passed with the item to showTrackInfo, and on error lastBadHtml is left unchanged for every
 * code except -3 and -1.
 */
package com.WelvoMex;

final class Audio608147StreamInfoListener implements MetadataFetchTask.LoadListener {
    final Audio608147 audio;
    final AudioItem item;
    
    Audio608147StreamInfoListener(final Audio608147 audio608147, final AudioItem item) {
        this.audio = audio608147;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final StreamInfo stream) {
        this.audio.showTrackInfo(this.item, stream);
    }
    
    @Override
    public final void onError(final String html, final int errorType) {
        // only these error types keep the returned text
        switch (errorType) {
            case -3:
            case -1: {
                this.audio.lastBadHtml = html;
                break;
            }
        }
    }
}
