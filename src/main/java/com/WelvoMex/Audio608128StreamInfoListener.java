package com.WelvoMex;

/**
 * Listener for the stream info fetched for an audio item.
 */
final class Audio608128StreamInfoListener implements MetadataFetchTask.LoadListener {
	/**
	 * Holds the activity and the item the fetch was started for.
	 */
	final Audio608128 activity;
	final AudioItem item;
	
	Audio608128StreamInfoListener(final Audio608128 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final StreamInfo info) {
		// The item used is the one fixed at construction, even if another item was selected since.
		this.activity.showTrackInfo(this.item, info);
	}

	/**
	 * Neither error branch shows a dialog or toast.
	 */
	@Override
	public final void onError(final String url, final int error) {
		// Keep the URL of the failed fetch for ERROR_NO_STATUS and ERROR_FETCH.
		if(MetadataFetchTask.ERROR_NO_STATUS == error || MetadataFetchTask.ERROR_FETCH == error) {
			// Other error codes leave lastHtmlSource unchanged; a successful fetch is passed on to
			// showTrackInfo with the item.
			this.activity.lastHtmlSource = url;
		}
	}
}
