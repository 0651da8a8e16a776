/*
 * Returns the result of one metadata fetch to the owner: a loaded StreamInfo goes with its item to
 * showTrackInfo, and an error stores its message in lastBadHtml only for codes -3 and -1.
 */
package com.WelvoMex;

final class Audio608139StreamInfoListener implements MetadataFetchTask.LoadListener {

	final Audio608139 owner;
	final AudioItem item;
	
	Audio608139StreamInfoListener(Audio608139 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// LoadListener interface
	@Override
	public final void onLoaded(StreamInfo streamInfo) {	// URL content received
		owner.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(final String message,final int code) {
		if (code==-3 || code==-1) {
			owner.lastBadHtml = message;
		}
	}
	
}
