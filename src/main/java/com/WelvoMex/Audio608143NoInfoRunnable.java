package com.WelvoMex;

import android.widget.Toast;

/**
 * Runnable that reports a failure to get the track info.
 * 
 * @see InfoCallback
 */
final class Audio608143NoInfoRunnable implements Runnable {

	final Audio608143 activity;

	Audio608143NoInfoRunnable(Audio608143 audio) {

		activity = audio;
	}

	/**
	 * Removes the "getting track info" dialog and shows an error toast.
	 */
	@Override
	public final void run() {
						
		// Only the dialog and the toast change. trackInfoTask and gettingTrackInfoItem keep their
		// values on this path.
		activity.removeDialog(3);						
					
		// LENGTH_LONG keeps the message on screen longer, since no dialog follows it.
		Toast.makeText(activity, 
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
