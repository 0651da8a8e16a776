package com.WelvoMex;

import android.content.Context;

/** The app's name, shown when no track title is known. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's name, 0 when it has none. */
    public static int getThemeId(Context c) {
        // labelRes is 0 when the label is a literal string rather than a resource.
        return c.getApplicationInfo().labelRes;
    }

    /** The app's name: the string id from getThemeId, or the app's label. */
    public static String getAppName(Context c, int id) {
        return id > 0 ? c.getString(id) : String.valueOf(c.getApplicationInfo().loadLabel(c.getPackageManager()));
    }
}
