package com.dorderex.timetable.appwidget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.preference.PreferenceManager
import android.widget.RemoteViews
import com.dorderex.timetable.appwidget.core.WidgetItemLoader
import com.dorderex.timetable.appwidget.core.WidgetStateCreator
import com.dorderex.timetable.appwidget.lesson.LessonItemLoader
import com.dorderex.timetable.appwidget.lesson.LessonItemStateCreator
import com.dorderex.timetable.appwidget.lesson.LessonStateCreator
import com.dorderex.timetable.appwidget.task.TaskItemLoader
import com.dorderex.timetable.appwidget.task.TaskItemStateCreator
import com.dorderex.timetable.appwidget.task.TaskStateCreator
import kotlin.concurrent.thread

// Util function to do work on an other thread and not block the receiver
fun BroadcastReceiver.async(body: () -> Unit) {
    // Must be called from onReceive; the receiver stays alive until finish.
    val pendingResult = goAsync()
    thread {
        body()
        pendingResult.finish()
    }
}

// Helper method for views
fun RemoteViews.setBackgroundColor(viewId: Int, color: Int) {
    setInt(viewId, "setBackgroundColor", color)
}

// Util function to check the size from a app widget
fun AppWidgetManager.isWidgetBig(appWidgetId: Int): Boolean {
    // Minimum height in dp; 0 when the option is not set.
    val minHeight = getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
    // Count the rows that fit into the minimum height (n rows take n * 70 - 30 dp)
    var rows = 2
    // Example: 110 dp stops at 2 and gives 1 row (small); 111 dp stops at 3 and gives 2 rows
    // (big). So a widget is big above 110 dp.
    while ((rows * 70 - 30) < minHeight) {
        rows++
    }
    return (--rows) > 1
}

// Get an instance of a WidgetStateCreator by provider
internal fun widgetStateCreator(context: Context, widgetProvider: String): WidgetStateCreator {
    // Matched by substring of the class name, so the Small providers map to the same creators;
    // "Timetable" is checked first.
    return when {
        widgetProvider.contains("Timetable") -> LessonStateCreator(context)
        widgetProvider.contains("Tasks") -> TaskStateCreator(context)
        else -> throw IllegalAccessException("Unknown widget provider $widgetProvider")
    }
}

// Get an instance of a WidgetItemLoader by provider
internal fun widgetItemLoader(context: Context, widgetProvider: String): WidgetItemLoader {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    return when {
        widgetProvider.contains("Timetable") -> LessonItemLoader(context, preferences,
                LessonItemStateCreator(context))
        widgetProvider.contains("Tasks") -> TaskItemLoader(context, preferences,
                TaskItemStateCreator(context))
        else -> throw IllegalArgumentException("Unknown widget provider $widgetProvider")
    }
}

/**
 * Falls back to the lesson loader.
 */
internal fun defaultWidgetItemLoader(context: Context): WidgetItemLoader =
        LessonItemLoader(context, PreferenceManager.getDefaultSharedPreferences(context),
                LessonItemStateCreator(context))
