/*
 * Declares a widget provider that adds nothing to WidgetProvider.
 */
package com.dorderex.timetable.appwidget

class SmallTimetableWidgetProvider : WidgetProvider()
