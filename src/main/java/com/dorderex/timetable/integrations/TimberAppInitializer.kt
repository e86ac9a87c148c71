/*
 * Does nothing on initialize; no Timber tree is planted here.
 */
package com.dorderex.timetable.integrations

class TimberAppInitializer : AppInitializer {
    override fun initialize() {
    }
}
