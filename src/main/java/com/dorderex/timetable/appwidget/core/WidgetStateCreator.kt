/*
 * Produces the frame state for a small or big widget, given a list scroll target.
 */
package com.dorderex.timetable.appwidget.core

interface WidgetStateCreator {
    fun createViewModel(isBigWidget: Boolean, scrollTo: Int): WidgetState
}
