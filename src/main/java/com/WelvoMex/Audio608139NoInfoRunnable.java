/*
 * Dismisses dialog 3 on the owner, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.WelvoMex;

import android.widget.Toast;

final class Audio608139NoInfoRunnable implements Runnable {

	final Audio608139 owner;
	
	Audio608139NoInfoRunnable(Audio608139 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
