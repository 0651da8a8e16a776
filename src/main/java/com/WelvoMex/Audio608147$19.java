package com.WelvoMex;

import android.widget.Toast;

final class Audio608147$19 implements Runnable {
    final Audio608147 audio;
    
    Audio608147$19(final Audio608147 audio608147) {
        this.audio = audio608147;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The value 1 is the duration passed to makeText, equal to Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
