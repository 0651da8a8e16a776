package com.WelvoMex;

/** What a PlaylistManager last did with its playlist; stored in its preferences by name. */
public enum PlaylistStatus {
    /**
     * These are stored by name, so renaming a constant loses the saved value. Reordering the
     * constants is harmless.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
