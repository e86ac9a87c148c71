/*
 * Handles broadcasts for the app's widget providers. The two day-navigation actions go to
 * LessonViewModelCreator and stop there, and all other broadcasts get the framework's normal
 * dispatch. Enabling sets up NoteMuteUtil and starts its date-change alarm. Update and
 * option-change callbacks both pass the concrete subclass and the triggering action to
 * updateWidgets.
 */
package com.dorderex.timetable.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.dorderex.timetable.notemute.NoteMuteUtil

abstract class BaseWidgetProvider : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        // Each branch returns, so these two actions never reach super.onReceive or the standard
        // widget callbacks.
        when (intent.action) {
            "widget_shownextday" -> return LessonViewModelCreator.handleActionNext(context, intent)
            "widget_showlastday" -> return LessonViewModelCreator.handleActionLast(context, intent)
        }
        super.onReceive(context, intent)
    }

    override fun onEnabled(context: Context) {
        NoteMuteUtil.initialize(context, javaClass.toString(), false)
        NoteMuteUtil.startDateChangeAlarm(context)
    }

    override fun onDisabled(context: Context) {
    }

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray
    ) {
        updateWidgets(context, javaClass, AppWidgetManager.ACTION_APPWIDGET_UPDATE)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        newOptions: Bundle
    ) {
        updateWidgets(context, javaClass, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
    }

}
