/*
 * Holds the values needed to draw one widget list row and derives title and info visibility from
 * their text.
 */
package com.dorderex.timetable.appwidget.core

import android.content.Intent
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes

data class WidgetItemState(
    @LayoutRes val layout: Int,
    @ColorInt val backgroundColor: Int,

    val preLine1: String,
    val preLine2: String,

    @ColorInt val color: Int,
    val title: String?,
    val info: String?,

    val fillInIntent: Intent?
) {
    /**
     * Null, empty or whitespace-only text maps to GONE, so a title of "  " hides the title view.
     */
    val titleVisible: Int get() = if (title != null && !title.isBlank()) VISIBLE else GONE
    val infoVisible: Int get() = if (info != null && !info.isBlank()) VISIBLE else GONE
}
