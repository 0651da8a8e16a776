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
        // The value 1 is Toast.LENGTH_LONG; dialog 3 is removed first so the message is not hidden
        // behind it.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
