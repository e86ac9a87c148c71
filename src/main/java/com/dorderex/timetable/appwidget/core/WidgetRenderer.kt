/*
 * Builds the RemoteViews for the whole widget from a WidgetState: a header title and two optional
 * icons with click intents, plus a list bound to a remote adapter intent. The rows come from that
 * adapter. The pending intent template set here is merged with each row's fill-in intent when a
 * row is clicked.
 */
package com.dorderex.timetable.appwidget.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.dorderex.timetable.appwidget.setBackgroundColor
import com.dorderex.timetable.modules.legacy.appwidget.R

class WidgetRenderer(private val context: Context) {

    fun render(model: WidgetState, adapter: Intent): RemoteViews {
        val views = RemoteViews(context.packageName, model.layout)

        views.setBackgroundColor(R.id.widget_root, model.backgroundColor)
        views.setTextViewText(R.id.widget_title, model.title)
        views.setOnClickPendingIntent(R.id.widget_title, model.titleIntent)

        // A null icon passes -1 as the resource id. The matching visibility property hides the
        // view in that case.
        views.setImageViewResource(R.id.widget_icon1, model.icon1 ?: -1)
        views.setOnClickPendingIntent(R.id.widget_icon1, model.icon1Intent)
        views.setViewVisibility(R.id.widget_icon1, model.icon1Visible)
        views.setImageViewResource(R.id.widget_icon2, model.icon2 ?: -1)
        views.setOnClickPendingIntent(R.id.widget_icon2, model.icon2Intent)
        views.setViewVisibility(R.id.widget_icon2, model.icon2Visible)

        // unique data uri so the system does not reuse a cached adapter for a different widget
        adapter.data = Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME))
        views.setRemoteAdapter(R.id.widget_list, adapter)
        views.setPendingIntentTemplate(R.id.widget_list, model.pendingIntentTemplate)
        // A negative scrollTo, such as -1, leaves the list's current scroll position as it is.
        if (model.scrollTo >= 0) {
            views.setScrollPosition(R.id.widget_list, model.scrollTo)
        }
        views.setEmptyView(R.id.widget_list, R.id.widget_empty)
        views.setTextViewText(R.id.widget_empty, model.emptyText)

        return views
    }
}
