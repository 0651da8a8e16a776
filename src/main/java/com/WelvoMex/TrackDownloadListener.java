/*
 * Passes fetched stream info for one item to the activity's showTrackInfo; on error it records the
 * URL in lastBadHtml for result codes -3 and -1 and ignores other codes.
 */
package com.WelvoMex;

final class TrackDownloadListener implements MetadataFetchTask.LoadListener {
	final Audio608129 activity;
	final AudioItem item;
	
	TrackDownloadListener (Audio608129 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these result codes keep the returned page
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		}
	}
}
