/*
 * Stand-in for the Fabric SDK (not served by any registry). It keeps the kits it is started with
 * and logs to logcat; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
  private static Fabric singleton;

  private final List<Kit> kits;

  private Fabric(List<Kit> kits) {
    this.kits = kits;
  }

  public static Fabric with(Fabric fabric) {
    singleton = fabric;
    Log.i("Fabric", "Started with " + fabric.kits.size() + " kit(s)");
    return fabric;
  }

  public static boolean isInitialized() {
    return singleton != null;
  }

  public static class Builder {
    private List<Kit> kits = Collections.emptyList();

    public Builder(Context context) {
    }

    public Builder kits(Kit... kits) {
      this.kits = Arrays.asList(kits);
      return this;
    }

    public Fabric build() {
      return new Fabric(kits);
    }
  }
}
