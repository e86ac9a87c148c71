/*
 * Declares a widget provider whose entire behavior comes from WidgetProvider.
 */
package com.dorderex.timetable.appwidget

class TimetableWidgetProvider : WidgetProvider()
