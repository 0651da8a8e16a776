/*
 * Closes dialog 3 on the activity, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.WelvoMex;

import android.widget.Toast;

final class Audio608141NoInfoRunnable implements Runnable
{
	final Audio608141 activity;

	Audio608141NoInfoRunnable(Audio608141 audio608141)
	{
		activity = audio608141;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
