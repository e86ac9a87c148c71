/*
 * Stand-in for the Crashlytics kit (not served by any registry): log lines and exceptions go to
 * logcat; nothing is sent anywhere.
 */
package com.crashlytics.android.core;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
  private static final String TAG = "Crashlytics";

  public void log(String msg) {
    Log.i(TAG, msg);
  }

  public void logException(Throwable throwable) {
    Log.e(TAG, "Non-fatal exception", throwable);
  }
}
