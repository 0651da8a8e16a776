package com.WelvoMex;

final class Audio608141BasicInfoRunnable implements Runnable
{
	final Audio608141 activity;
	final AudioItem item;

	Audio608141BasicInfoRunnable(Audio608141 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same end state as the track-info callback with no track info: blank metadata fields, item title and
		// description only.
		activity.removeDialog(3);
		activity.infoTask = null;
		// trackInfoItem is cleared here before the fields are filled. The callback clears it after
		// them.
		activity.trackInfoItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// Each opening starts scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// showingTrackInfo is set before dialog 2 is shown so the flag is already true when it
		// appears.
		activity.showDialog(2);
	}
}
