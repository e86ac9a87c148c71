/*
 * Plants Timber's DebugTree only when debug is true, so non-debug builds get no tree from here.
 */
package com.dorderex.timetable.plugins

import timber.log.Timber

class TimberAppInitializer : AppInitializer {
    override fun initialize(debug: Boolean) {
        if (debug) Timber.plant(Timber.DebugTree())
    }
}
