package com.WelvoMex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the screens' controls, read from the app theme and its toolbar style. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points to, 0 when the theme lacks it. */
    public static int getAttrResourceId(Context c, int attr) {
        TypedValue value = new TypedValue();
        // 0 is never a valid resource id, so it serves as "none".
        return c.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context c, int styleRes) {
        // styleRes is laid over c's theme, so attributes read through the wrapper take the style's
        // values first.
        return new ContextThemeWrapper(c, styleRes);
    }

    /** The style's primary text colour. */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The style's secondary text colour, or the primary one faded: marks an indicator "off". */
    public static int getSecondaryTextColor(Context themed, int primary) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            // Alpha 0x60 is 96/255, about 38% opacity. The primary colour's RGB is kept.
            return a.hasValue(0) ? a.getColor(0, primary)
                    : Color.argb(0x60, Color.red(primary), Color.green(primary), Color.blue(primary));
        } finally {
            // A TypedArray must be recycled even when reading throws.
            a.recycle();
        }
    }

    public static int getAttrColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        try {
            // Gives 0, fully transparent, when the theme leaves the attribute unset.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
