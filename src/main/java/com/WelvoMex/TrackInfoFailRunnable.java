/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.WelvoMex;

import android.widget.Toast;

final class TrackInfoFailRunnable implements Runnable {
			final private Audio608125 owner;
			
			TrackInfoFailRunnable(final Audio608125 owner) {
				this.owner = owner;
			}
			
			@Override
			public final void run() {
				owner.removeDialog(3);
				Toast.makeText(owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
			}
		};
