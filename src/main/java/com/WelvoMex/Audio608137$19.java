package com.WelvoMex;

import android.widget.Toast;

final class Audio608137$19
    implements Runnable
{

    final Audio608137 this$0;

    Audio608137$19(Audio608137 audio608137)
    {
        this.this$0 = audio608137;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first so the message is not hidden behind it.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
