/*
 * Defines a startup hook; get returns the Timber initializer, then the Fabric one, in that order.
 */
package com.dorderex.timetable.integrations

import android.content.Context

interface AppInitializer {
    fun initialize()

    companion object {
        fun get(context: Context): List<AppInitializer> {
            return listOf(
                    TimberAppInitializer(),
                    FabricAppInitializer(context)
            )
        }
    }
}
