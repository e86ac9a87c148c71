/*
 * Debug-only logging helpers that write info messages under a fixed or given tag.
 */
package com.dorderex.timetable;

import android.util.Log;

/**
 * Calls are no-ops in release builds because BuildConfig.DEBUG is false there.
 */
public class Logr {

    private static final String TAG = "Log";

    public static void i(String msg) {
        if (BuildConfig.DEBUG) Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) Log.i(tag, msg);
    }
}
