/*
 * Posted to the owner's thread to remove the owner's dialog 3 and show a long toast that no track
 * info could be got.
 */
package com.WelvoMex;

import android.widget.Toast;

final class Audio608126NoInfoRunnable implements Runnable {
    final Audio608126 owner;
    
    Audio608126NoInfoRunnable(final Audio608126 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
