/*
 * Startup step that passes its context to ThemeUtil.applyTheme and ignores the debug flag.
 */
package com.dorderex.timetable.plugins

import android.content.Context

import com.dorderex.timetable.utils.ThemeUtil

class DayNightInitializer(private val context: Context) : AppInitializer {
    override fun initialize(debug: Boolean) {
        ThemeUtil.applyTheme(context)
    }
}
