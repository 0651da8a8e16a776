/*
 * Removes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.WelvoMex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio608129 activity;
	
	TrackInfoErrorRunnable (Audio608129 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
