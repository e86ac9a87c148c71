/*
 * Declares a widget provider subclass with no members of its own.
 */
package com.dorderex.timetable.appwidget

class TasksWidgetProvider : WidgetProvider()
