/*
 * Holds what is needed to draw the widget frame around its list: colors, the header title, icons
 * and their intents, the row click template, the scroll target and the empty-list text.
 */
package com.dorderex.timetable.appwidget.core

import android.app.PendingIntent
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes

data class WidgetState(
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
    /**
     * Each icon is shown only when its drawable id is non-null, whether or not its intent is set.
     */
    val icon1Visible: Int get() = if (icon1 != null) VISIBLE else GONE
    val icon2Visible: Int get() = if (icon2 != null) VISIBLE else GONE
}
