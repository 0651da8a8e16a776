/*
 * Fills the activity's track fields for one item and opens dialog 2 after closing dialog 3 and
 * clearing the finished task. Title and description always come from the item, and artist, album
 * and year come from the TrackInfo, or are blank when it is null.
 */
package com.WelvoMex;

final class Audio608141TrackInfoCallback
		implements InfoCallback
{
	final Audio608141 activity;
	final AudioItem item;

	Audio608141TrackInfoCallback(Audio608141 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackTitle = item.title;
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
