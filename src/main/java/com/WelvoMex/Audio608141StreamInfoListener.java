package com.WelvoMex;

final class Audio608141StreamInfoListener
		implements MetadataFetchTask.LoadListener
{
	final Audio608141 activity;
	final AudioItem item;

	Audio608141StreamInfoListener(Audio608141 audio608141, AudioItem audioitem)
	{
		activity = audio608141;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamInfo downloadresult)
	{
		activity.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only statuses -3 and -1 record the URL; other codes are ignored.
		switch (i) {
		default:
			break;

		case -3:
		case -1:
			// Keeps the URL the downloader reported, stored on the activity for later use.
			activity.lastRequestedUrl = s;
			break;
		}
	}
}
