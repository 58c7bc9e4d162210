/*
 * Gives two static inputs for sizing a grid: a boolean from the default shared preferences and the
 * display's shorter side in pixels. It keeps no state, and each call takes its own Context.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to adapt the grid: the adaptive-grid setting and the
 * display's width.
 */
public class DisplayUtils {
    /**
     * The settings screen's adaptive-grid checkbox; on until the user turns it off.
     */
    public static boolean isAdaptiveGridEnabled(Context context) {
        // The default of true applies whenever the key has never been written, so a fresh install
        // starts with the adaptive grid.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.adaptive_grid_key), true);
    }

    /**
     * The display's width in pixels as it is held upright (its shorter side), whatever the
     * orientation, so that a grid wider than that, in landscape, gets more columns.
     */
    public static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080x1920 in portrait and 1920x1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
