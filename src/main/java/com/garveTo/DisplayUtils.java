package com.garveTo;

import android.content.Context;

/**
 * What the layout of a screen depends on.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether grids adapt their number of columns to their width.
     */
    public static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }

    /**
     * The width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
