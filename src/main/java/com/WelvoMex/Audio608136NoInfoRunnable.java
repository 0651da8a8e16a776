/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * with no field changed.
 */
package com.WelvoMex;

import android.widget.Toast;

final class Audio608136NoInfoRunnable implements Runnable {
	final Audio608136 activity;

	Audio608136NoInfoRunnable(final Audio608136 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
