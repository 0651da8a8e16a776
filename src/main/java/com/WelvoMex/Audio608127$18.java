package com.WelvoMex;

/**
 * Shows the track info dialog with only the item's title and description, leaving the other fields
 * empty.
 */
final class Audio608127$18 implements Runnable {
	final Audio608127 this$0;
	final AudioItem val$item;

	Audio608127$18(Audio608127 activity, AudioItem item) {
		super();
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed first, as in the track info callback.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
