package com.WelvoMex;

/**
 * The cache's settings. Nothing in the app lets the user change them, so they hold their
 * defaults: the network may be used, kept files stay, and nothing is downloaded unasked.
 */
public final class CacheSettings {
    /**
     * Only static methods; this class is never instantiated.
     */
    private CacheSettings() {
    }

    public static boolean isNetworkAllowed() {
        return true;
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
