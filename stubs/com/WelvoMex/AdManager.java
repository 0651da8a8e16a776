/*
 * Stand-in for the app's ad service, which is not part of this program: it shows no ads, and
 * leaves the ad container as the screen laid it out.
 */
package com.WelvoMex;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the container (which may be null). */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ad session when a screen comes back. */
    public static void refresh() {
    }
}
