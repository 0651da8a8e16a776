/*
 * Runnable that dismisses dialog 3 and shows a long failure toast for the lookup, without touching
 * the activity's task, pending item or track-info fields.
 */
package com.WelvoMex;

import android.widget.Toast;

/**
 * Job to report failure to fetch track info.
 * 
 */
final class Audio608128NoInfoRunnable implements Runnable {
	final Audio608128 activity;
	
	Audio608128NoInfoRunnable(final Audio608128 activity) {
		this.activity = activity;
	}
	

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
