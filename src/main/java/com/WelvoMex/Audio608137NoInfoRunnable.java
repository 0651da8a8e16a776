package com.WelvoMex;

import android.widget.Toast;

/**
 * Changes no info fields, task or pending item. It only dismisses the dialog and notifies.
 */
final class Audio608137NoInfoRunnable
    implements Runnable
{

    final Audio608137 activity;

    Audio608137NoInfoRunnable(Audio608137 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first so the message is not hidden behind it.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
