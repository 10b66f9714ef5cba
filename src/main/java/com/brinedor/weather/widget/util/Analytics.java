package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each event is written to
 * Logcat.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, String key, String value) {
        Log.i(TAG, event + " " + key + "=" + value);
    }

    public static void logCategoryEvent(String category, String action, String label) {
        Log.i(TAG, category + "/" + action + ": " + label);
    }
}
