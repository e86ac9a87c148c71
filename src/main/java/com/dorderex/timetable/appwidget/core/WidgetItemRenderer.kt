/*
 * Turns one WidgetItemState into the RemoteViews for a single widget list row, copying its
 * background and stripe colors, two leading text lines, title and info onto fixed view ids.
 */
package com.dorderex.timetable.appwidget.core

import android.content.Context
import android.widget.RemoteViews
import com.dorderex.timetable.appwidget.setBackgroundColor
import com.dorderex.timetable.modules.legacy.appwidget.R

class WidgetItemRenderer(private val context: Context) {

    /**
     * Creates a new RemoteViews on every call from the state's own layout resource. Title and info
     * each get both their text and a visibility taken from the state, so blank text hides the view
     * instead of leaving an empty line.
     */
    fun render(model: WidgetItemState): RemoteViews {
        val views = RemoteViews(context.packageName, model.layout)
        views.setBackgroundColor(R.id.widget_item, model.backgroundColor)
        views.setTextViewText(R.id.widget_item_date, model.preLine1)
        views.setTextViewText(R.id.widget_item_day, model.preLine2)
        views.setBackgroundColor(R.id.widget_item_color, model.color)
        views.setTextViewText(R.id.widget_item_title, model.title)
        views.setViewVisibility(R.id.widget_item_title, model.titleVisible)
        views.setTextViewText(R.id.widget_item_info, model.info)
        views.setViewVisibility(R.id.widget_item_info, model.infoVisible)
        // The system merges this into the views's PendingIntent template, so a row click carries
        // this row's extras.
        views.setOnClickFillInIntent(R.id.widget_item, model.fillInIntent)
        return views
    }
}
