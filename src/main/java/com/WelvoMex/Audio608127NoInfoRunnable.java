/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be fetched,
 * leaving every track-info field unchanged.
 */
package com.WelvoMex;

import android.widget.Toast;

final class Audio608127NoInfoRunnable implements Runnable {
	final Audio608127 owner;

	Audio608127NoInfoRunnable(Audio608127 activity) {
		super();
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
