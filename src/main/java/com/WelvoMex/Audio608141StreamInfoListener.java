/*
 * Hands one metadata fetch result back to the activity. A loaded StreamInfo goes to showTrackInfo
 * with the item, and an error keeps its url in lastRequestedUrl only for codes -3 and -1.
 */
package com.WelvoMex;

final class Audio608141StreamInfoListener
		implements MetadataFetchTask.LoadListener
{
	final Audio608141 activity;
	final AudioItem item;

	Audio608141StreamInfoListener(Audio608141 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo)
	{
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int code)
	{
		switch (code) {
		default:
			break;

		case -3:
		case -1:
			activity.lastRequestedUrl = url;
			break;
		}
	}
}
