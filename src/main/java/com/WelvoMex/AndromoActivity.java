package com.WelvoMex;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: sets their layout and toolbar title, turns on Up navigation when a parent
 * screen can be reached, and calls their hooks.
 */
public abstract class AndromoActivity extends Activity {
    /** Tells whether a screen's parent can be reached from it. */
    public static class ParentChecker {
        /**
         * True when one of the screen's parent classes is an activity of this app; the Up
         * navigation of the given theme family ("material") then leads to it.
         */
        public boolean isReachable(Activity activity, String themeName) {
            // Only screens built on this class list their parents, so any other activity never
            // gets Up navigation.
            if (!(activity instanceof AndromoActivity)) return false;
            for (String parent : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // Each name is resolved as a class in this app's package. The first parent that
                // resolves ends the search, and an empty list gives false.
                Intent intent = new Intent().setClassName(activity, parent);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) return true;
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set right after super.onCreate, before the action bar is read and before
        // any subclass code after its super call.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else actionBar.hide();
        }
        // Posting to the main looper runs the ad hook only after the whole onCreate chain,
        // subclass included, has returned.
        new Handler(Looper.getMainLooper()).post(this::onDelayedAdLoad);
    }

    /** Sets the screen's layout; called by onCreate before the screen looks up any view. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Asked only when the toolbar is enabled; the answer turns the Up arrow on or off.
     */
    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /** Called with the toolbar's colours once known; -1 means none. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /** Called once, after onCreate, when the screen may load its ads. */
    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** The base menu handling at the end of a screen's onCreateOptionsMenu: shows the menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }
}
