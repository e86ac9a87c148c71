package com.dorderex.timetable.appwidget.core

import android.content.Context
import android.widget.RemoteViews
import com.dorderex.timetable.appwidget.setBackgroundColor
import com.dorderex.timetable.modules.legacy.appwidget.R

class WidgetItemRenderer(private val context: Context) {

    fun render(model: WidgetItemState): RemoteViews {
        val list = RemoteViews(context.packageName, model.layout)
        list.setBackgroundColor(R.id.widget_item, model.backgroundColor)
        list.setTextViewText(R.id.widget_item_date, model.preLine1)
        list.setTextViewText(R.id.widget_item_day, model.preLine2)
        list.setBackgroundColor(R.id.widget_item_color, model.color)
        list.setTextViewText(R.id.widget_item_title, model.title)
        // Title and info are hidden when null or blank, so an empty line takes no space.
        list.setViewVisibility(R.id.widget_item_title, model.titleVisible)
        list.setTextViewText(R.id.widget_item_info, model.info)
        list.setViewVisibility(R.id.widget_item_info, model.infoVisible)
        // The system merges this into the list's PendingIntent template, so a row click carries
        // this row's extras.
        list.setOnClickFillInIntent(R.id.widget_item, model.fillInIntent)
        return list
    }
}
