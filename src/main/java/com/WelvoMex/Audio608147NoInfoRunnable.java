/*
 * Removes dialog 3 from the audio activity, then shows a long toast saying the track info could
 * not be obtained.
 */
package com.WelvoMex;

import android.widget.Toast;

final class Audio608147NoInfoRunnable implements Runnable {
    final Audio608147 audio;
    
    Audio608147NoInfoRunnable(final Audio608147 audio608147) {
        this.audio = audio608147;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
