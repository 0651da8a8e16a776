package com.WelvoMex;

/**
 * Runnable that shows the track info dialog without fetched metadata.
 * 
 * @see InfoCallback
 */
final class Audio608143BasicInfoRunnable implements Runnable {

	final Audio608143 activity;
	final AudioItem currentTrack;

	Audio608143BasicInfoRunnable(Audio608143 audio, AudioItem item) {

		activity = audio;
		currentTrack = item;
	}

	/**
	 * Shows the TrackInfo dialog with the title and description only.
	 */
	@Override
	public final void run() {
		
		// remove the "getting track info" dialog
		activity.removeDialog(3);  
									
		// Clearing trackInfoTask and gettingTrackInfoItem leaves no fetch marked as pending once
		// dialog 2 opens.
		activity.trackInfoTask = null;
		
		// Here the pending item is cleared before the fields are filled, the reverse of the order used
		// by the callback that shows fetched metadata.
		activity.gettingTrackInfoItem = null;		
									
		activity.trackInfoTitle = currentTrack.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// Blank here too, so stream text from an earlier track does not show.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = currentTrack.description;
						
		// Each opening starts at the top of the dialog.
		activity.trackInfoScrollY = 0;
		
		// Set before showDialog, as the callback that shows fetched metadata also does.
		activity.showingTrackInfo = true;
		
		// show the track info dialog
		activity.showDialog(2);
	}
}
