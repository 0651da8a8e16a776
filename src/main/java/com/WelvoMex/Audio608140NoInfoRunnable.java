package com.WelvoMex;

import android.widget.Toast;

/**
 * The failure path only dismisses the progress dialog and shows a long toast. No track fields
 * change.
 */
final class Audio608140NoInfoRunnable implements Runnable {
    Audio608140NoInfoRunnable(final Audio608140 activity) {
        this.activity = activity;
    }

    @Override
	public final void run() {
        activity.removeDialog(Audio608140.DIALOG_PROGRESS_ID);
        // Dialog 3 is dismissed first so the message is not hidden behind it.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio608140 activity;
}
