package com.WelvoMex;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread twice a second while started. */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop reschedules itself after each tick, so ticks go on until stop() removes the
            // pending one.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing when already running. */
    public void start() {
        if (running) return;
        running = true;
        // The first tick comes one period after start, not at once.
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
