/*
 * Declares a widget provider that takes all its behavior from WidgetProvider.
 */
package com.dorderex.timetable.appwidget

class SmallTasksWidgetProvider : WidgetProvider()
