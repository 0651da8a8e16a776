/*
 * Removes dialog 3 from the activity and then shows a long toast reporting that the track info
 * could not be obtained.
 */
package com.WelvoMex;

import android.widget.Toast;

final class Audio608142NoInfoRunnable implements Runnable
{
	final Audio608142 activity;
	

	Audio608142NoInfoRunnable(Audio608142 activity){
    	this.activity = activity;
	}

	@Override
	public final void run(){
    	this.activity.removeDialog(3);
        Toast.makeText( this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
