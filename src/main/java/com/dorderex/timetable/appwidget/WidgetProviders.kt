package com.dorderex.timetable.appwidget

import android.content.Context

// List of all the widgets providers that should be udpdated if something in the data changes
internal fun updateWidgets(context: Context) {
    // Updates both widget families, lessons first.
    updateLessonWidgets(context)
    updateTaskWidgets(context)
}

internal fun updateLessonWidgets(context: Context) {
    update(context, TimetableWidgetProvider::class.java.name)
    update(context, SmallTimetableWidgetProvider::class.java.name)
}

internal fun updateTaskWidgets(context: Context) {
    update(context, TasksWidgetProvider::class.java.name)
    update(context, SmallTasksWidgetProvider::class.java.name)
}

private fun update(context: Context, provider: String) {
    // Sent as a broadcast, so the update runs later and not on the caller's thread.
    context.sendBroadcast(WidgetExtraReceiver.manualUpdateIntent(context, provider))
}
