package com.WelvoMex;

/**
 * Implements a MetadataFetchTask listener to get the metadata for the
 * currently playing track.
 * 
 * @see MetadataFetchTask.LoadListener
 */
final class Audio608143StreamInfoListener implements MetadataFetchTask.LoadListener {

	final Audio608143 activity;
	final AudioItem currentTrack;

	Audio608143StreamInfoListener(Audio608143 audio, AudioItem item) {

		activity = audio;
		currentTrack = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		
		// Passes along the track captured when the fetch began, not whatever is playing when the
		// result arrives.
		activity.showTrackInfo(currentTrack, info);
	}
	
	/**
	 * Takes the fetched text and a code. Only codes -3 and -1 store the text, and a later error
	 * with either code overwrites it.
	 */
	@Override
	public final void onError(String metadataHtml, int errorId) {

		// keep the page that could not be handled
		
		if (errorId == -3 || errorId == -1) {
			
			activity.lastBadHtml = metadataHtml;
		}		
	}
}
