/*
 * Holds what one widget list row shows: layout, colours, two pre-lines, an optional title and
 * info, and an optional fill-in intent. Creator builds one from an input of type T.
 */
package com.dorderex.timetable.appwidget

import android.content.Intent
import android.support.annotation.ColorInt
import android.support.annotation.LayoutRes

data class WidgetItemViewModel(
    @LayoutRes val layout: Int,
    @ColorInt val backgroundColor: Int,
    val preLine1: String,
    val preLine2: String,
    @ColorInt val color: Int,
    val title: String?,
    val info: String?,
    val fillInIntent: Intent?
) {

    interface Creator<T> {
        fun updateEnv()
        fun createViewModel(input: T): WidgetItemViewModel
    }

}
