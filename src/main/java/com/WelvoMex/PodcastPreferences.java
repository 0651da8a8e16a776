package com.WelvoMex;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences {
    /**
     * Static lookups only, so the class is never instantiated.
     */
    private PodcastPreferences() {
    }

    /** How tracks are played: streamed, the only way the app has. */
    public static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
