package com.WelvoMex;

/**
 * Implements a InfoCallback to get the metadata for the currently 
 * playing track.
 * 
 * @see InfoCallback
 */
final class Audio608143TrackInfoCallback implements InfoCallback {

	final Audio608143 activity;
	final AudioItem currentTrack;

	Audio608143TrackInfoCallback(Audio608143 audio, AudioItem item) {

		activity = audio;
		currentTrack = item;
	}

	/**
	 * Shows the TrackInfo dialog in the meta-tag callback function.
	 * 
	 * @see com.WelvoMex.InfoCallback#onTrackInfo(com.WelvoMex.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// remove the "getting track info" dialog
		activity.removeDialog(3);

		// The finished fetch task is cleared first.
		activity.trackInfoTask = null;
		
		// The title and description always come from the track, even when trackInfo supplies an
		// artist.
		activity.trackInfoTitle = currentTrack.title;

		// A null TrackInfo still shows the dialog, with the title and description but no artist,
		// album or year.
		if (trackInfo != null) {

			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";					
		}
		
		// Blank on both paths, so stream text from an earlier track does not carry over.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = currentTrack.description;	
				
		// Each opening starts at the top.
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;			

		// The pending item is cleared after the fields are filled, just before the dialog is shown.
		activity.gettingTrackInfoItem = null;

		// show the track info dialog
		activity.showDialog(2);
	}
}
