/*
 * Describes everything a whole widget shows: layout, background, optional title and icons with
 * their click intents, the list's item intent template, scroll target and empty text. The
 * companion maps each widget provider class to the Creator that builds this model for it.
 */
package com.dorderex.timetable.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.annotation.LayoutRes

data class WidgetViewModel(
    @LayoutRes val layout: Int,
    @ColorInt val backgroundColor: Int,
    val title: String?,
    val titleIntent: PendingIntent?,
    @DrawableRes val icon1: Int?,
    val icon1Intent: PendingIntent?,
    @DrawableRes val icon2: Int?,
    val icon2Intent: PendingIntent?,
    val pendingIntentTemplate: PendingIntent,
    val scrollTo: Int,
    val emptyText: String
) {
    interface Creator {
        /**
         * scrollTo is a list position to scroll to, or -1 for none.
         */
        fun createViewModel(isBigWidget: Boolean, scrollTo: Int): WidgetViewModel
    }

    companion object {
        /**
         * Called as WidgetViewModel[context]. It builds new creators on each call. Both timetable
         * providers share one LessonViewModelCreator, and both tasks providers share one
         * TaskViewModelCreator.
         */
        operator fun get(context: Context): Map<Class<out AppWidgetProvider>, Creator> {
            val lessonViewModelCreator = LessonViewModelCreator(context)
            val taskViewModelCreator = TaskViewModelCreator(context)
            return mapOf(
                TimetableWidgetProvider::class.java to lessonViewModelCreator,
                SmallTimetableWidgetProvider::class.java to lessonViewModelCreator,
                TasksWidgetProvider::class.java to taskViewModelCreator,
                SmallTasksWidgetProvider::class.java to taskViewModelCreator
            )
        }
    }
}
