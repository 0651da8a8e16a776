package com.WelvoMex;

import java.util.Locale;

/** Playback positions and durations as clock text. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on; a negative time shows as 0:00. */
    public static String format(int ms) {
        // Milliseconds are dropped by integer division. For example, 3725000 gives "1:02:05",
        // 65999 gives "1:05", and 999 gives "0:00".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600, minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
