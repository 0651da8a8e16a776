package com.WelvoMex;

final class Audio608142$16 implements MetadataFetchTask.LoadListener {
	final Audio608142 this$0;
	final AudioItem val$clipboard;


	Audio608142$16(Audio608142 activity,  AudioItem audioItem){
		this.this$0 = activity;
		this.val$clipboard = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		this.this$0.showShoutcastTrackInfo(this.val$clipboard, info);
	}

	@Override
	public final void onError(String baduristring, int errorCode) {
		// Only error codes -3 and -1 record the URI string; other errors are ignored.
		if( errorCode == -3 || errorCode == -1 )
		{
			this.this$0.lastBad7HtmlUrl = baduristring;
		}
	}
}
