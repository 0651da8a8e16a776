package com.WelvoMex;

final class Audio608141$17
		implements TrackInfoCallback
{
	final Audio608141 activity;
	final AudioItem item;

	Audio608141$17(Audio608141 audio608141, AudioItem audioitem)
	{
		activity = audio608141;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Removes dialog 3 before showing dialog 2, so both never stay open together.
		activity.removeDialog(3);
		Audio608141.access$5300(activity);
		activity.trackTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year instead of
		// values from a previous track.
		if (trackinfo != null) {
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackYear = trackinfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// Cleared so the dialog does not show stream text from an earlier track.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio608141.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio608141.access$5500(activity);
		activity.showDialog(2);
	}
}
