/*
 * Debug-only info logger bound to one tag given at construction.
 */
package com.dorderex.timetable;

import android.util.Log;

public class LogrTag {

    private String mTag;

    public LogrTag(String tag) {
        mTag = tag;
    }

    public void i(String msg) {
        if (BuildConfig.DEBUG) Log.i(mTag, msg);
    }
}
