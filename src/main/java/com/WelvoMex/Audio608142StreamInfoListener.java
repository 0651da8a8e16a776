/*
 * Returns a metadata fetch result for one item: a loaded StreamInfo goes to
 * showShoutcastTrackInfo, and an error saves its url in lastBad7HtmlUrl only for codes -3 and -1.
 */
package com.WelvoMex;

final class Audio608142StreamInfoListener implements MetadataFetchTask.LoadListener {
	final Audio608142 activity;
	final AudioItem item;


	Audio608142StreamInfoListener(Audio608142 activity,  AudioItem audioItem){
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		this.activity.showShoutcastTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if( errorCode == -3 || errorCode == -1 )
		{
			this.activity.lastBad7HtmlUrl = url;
		}
	}
}
