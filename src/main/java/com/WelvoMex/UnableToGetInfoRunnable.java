package com.WelvoMex;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class UnableToGetInfoRunnable  implements Runnable {
	
	final Audio608146 this$0;

    UnableToGetInfoRunnable(Audio608146 aimediaplayer) {
        super();
        this$0 = aimediaplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
