package com.WelvoMex;

// Receives the download result for an audio item
final class Audio608127$16 implements MetadataFetchTask.LoadListener {
	final Audio608127 this$0;
	final AudioItem val$item;
	
	Audio608127$16(Audio608127 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}
	
	@Override
	public final void onLoaded(StreamInfo result) {
		this$0.showTrackInfo(val$item, result);
	}
	
	@Override
	public final void onError(String response, int code) {
		// Only result codes -3 and -1 keep the string, the requested url, in lastBadHtml.
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = response;
		}
	}
}
