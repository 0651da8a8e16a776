package com.WelvoMex;

import android.widget.Toast;

/**
 * Runs when no track info can be shown. The info fields and flags are left unchanged.
 */
final class Audio608132NoInfoRunnable implements Runnable {
    final Audio608132 outer;
    
    Audio608132NoInfoRunnable(Audio608132 activity) {
       outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast in place of track info.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
