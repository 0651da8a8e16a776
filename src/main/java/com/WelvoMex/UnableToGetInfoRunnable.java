/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be fetched,
 * using the owner as context.
 */
package com.WelvoMex;

import android.widget.Toast;

final class UnableToGetInfoRunnable  implements Runnable {
	
	final Audio608146 owner;

    UnableToGetInfoRunnable(Audio608146 player) {
        super();
        owner = player;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
