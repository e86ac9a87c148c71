/*
 * Starts the application by running a fixed list of initializers. It also exposes
 * ProviderCompatImpl through the system-service lookup, so code holding any Context can fetch it
 * by passing ProviderCompat's class name to getSystemService.
 */
package com.dorderex.timetable

import android.app.Application
import com.dorderex.timetable.data.ProviderCompat
import com.dorderex.timetable.plugins.AppInitializer
import com.dorderex.timetable.plugins.DayNightInitializer
import com.dorderex.timetable.plugins.FabricAppInitializer
import com.dorderex.timetable.plugins.TimberAppInitializer

class TimetableApp : Application() {

  override fun onCreate() {
    super.onCreate()

    // Initializers run in list order, each with the build's debug flag.
    for (initializer in initializers()) {
      initializer.initialize(BuildConfig.DEBUG)
    }
  }

  override fun getSystemService(name: String): Any? {
    // Every lookup with this name builds a new instance from BuildConfig, and all other names fall
    // through to the platform.
    return if (name == ProviderCompat::class.java.name) {
      ProviderCompatImpl(
          BuildConfig.APPLICATION_ID,
          BuildConfig.VERSION_NAME,
          BuildConfig.VERSION_CODE,
          BuildConfig.DEBUG
      )
    } else {
      super.getSystemService(name)
    }
  }

  private fun initializers(): List<AppInitializer> {
    return listOf(
        TimberAppInitializer(),
        FabricAppInitializer(this),
        DayNightInitializer(this)
    )
  }
}
