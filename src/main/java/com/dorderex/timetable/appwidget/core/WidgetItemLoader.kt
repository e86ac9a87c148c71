/*
 * Supplies the list of row states that a widget list displays.
 */
package com.dorderex.timetable.appwidget.core

interface WidgetItemLoader {
    fun load(): List<WidgetItemState>
}
