/*
 * Stand-in for Fabric's IdManager (not served by any registry): the install identifier is a random
 * UUID made on first use and kept in the app's private preferences.
 */
package io.fabric.sdk.android.services.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.UUID;

public class IdManager {
  private static final String PREFS = "io.fabric.sdk.android:fabric:idmanager";
  private static final String KEY = "crashlytics.installation.id";

  private final Context context;

  public IdManager(Context context, String appIdentifier, String appInstallIdentifier,
      Collection<?> kits) {
    this.context = context;
  }

  public synchronized String getAppInstallIdentifier() {
    SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String id = preferences.getString(KEY, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString(KEY, id).apply();
    }
    return id;
  }
}
