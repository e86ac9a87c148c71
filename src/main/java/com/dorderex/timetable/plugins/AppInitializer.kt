/*
 * Common contract for startup steps, each told whether the build is debug.
 */
package com.dorderex.timetable.plugins

interface AppInitializer {
    fun initialize(debug: Boolean)
}
