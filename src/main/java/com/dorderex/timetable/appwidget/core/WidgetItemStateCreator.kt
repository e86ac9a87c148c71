/*
 * Converts a source item of type T into the state of one widget list row.
 */
package com.dorderex.timetable.appwidget.core

interface WidgetItemStateCreator<in T> {
    fun createViewModel(item: T): WidgetItemState
    fun updateEnv()
}
