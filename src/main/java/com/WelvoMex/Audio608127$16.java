package com.WelvoMex;

// Receives the download result for an audio item
final class Audio608127$16 implements Downloader.DownloadListener {
	final Audio608127 this$0;
	final AudioItem val$item;
	
	Audio608127$16(Audio608127 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}
	
	@Override
	public final void onDownloadFinished(DownloadResult result) {
		Audio608127.access$3300(this$0, val$item, result);
	}
	
	@Override
	public final void onResponse(String response, int code) {
		// Only result codes -3 and -1 keep the response body, stored in lastBadHtml.
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = response;
		}
	}
}
