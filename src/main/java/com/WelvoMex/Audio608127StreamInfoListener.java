package com.WelvoMex;

// Receives the download result for an audio item
final class Audio608127StreamInfoListener implements MetadataFetchTask.LoadListener {
	final Audio608127 owner;
	final AudioItem item;
	
	Audio608127StreamInfoListener(Audio608127 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamInfo result) {
		// The item passed on is the one fixed at construction.
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String response, int code) {
		// Only result codes -3 and -1 keep the string, the requested url, in lastBadHtml.
		if (code == -3 || code == -1) {
			// Any other code leaves lastBadHtml unchanged and is not reported anywhere else here.
			owner.lastBadHtml = response;
		}
	}
}
