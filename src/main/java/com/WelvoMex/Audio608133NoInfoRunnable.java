/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * leaving every track-info field as it was.
 */
package com.WelvoMex;

import android.widget.Toast;

final class Audio608133NoInfoRunnable implements Runnable {
    final Audio608133 activity;

    Audio608133NoInfoRunnable(final Audio608133 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
