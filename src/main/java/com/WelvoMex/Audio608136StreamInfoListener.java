/*
 * Relays a stream-metadata fetch for one item to the activity: a load goes to showTrackInfo
 * together with the item.
 */
package com.WelvoMex;

final class Audio608136StreamInfoListener implements MetadataFetchTask.LoadListener {
	final Audio608136 activity;
	final AudioItem item;

	Audio608136StreamInfoListener(final Audio608136 audio, final AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		this.activity.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String url, int errMsgId) {
		// Only codes -3 and -1 store the failing URL in lastBadHtml; any other code is dropped.
		if (errMsgId == -3 || errMsgId == -1) {
			this.activity.lastBadHtml = url;
		}
	}
}
