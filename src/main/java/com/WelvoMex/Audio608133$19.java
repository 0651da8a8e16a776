package com.WelvoMex;

import android.widget.Toast;

final class Audio608133$19 implements Runnable {
    final /* synthetic */ Audio608133 this$0;

    Audio608133$19(final Audio608133 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
