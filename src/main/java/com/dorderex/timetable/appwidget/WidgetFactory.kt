/*
 * Feeds a widget's collection view. onDataSetChanged reloads the item list through the loader, and
 * the count, id and view methods read that cached list, rendering each item through
 * WidgetItemRenderer. Before the first reload the list is empty, so the count is 0, and positions
 * past the end give id 0 and no view.
 */
package com.dorderex.timetable.appwidget

import android.content.Context
import android.os.Binder
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.dorderex.timetable.appwidget.core.WidgetItemLoader
import com.dorderex.timetable.appwidget.core.WidgetItemRenderer
import com.dorderex.timetable.appwidget.core.WidgetItemState

class WidgetFactory(
  context: Context,
  private val loader: WidgetItemLoader
) : RemoteViewsService.RemoteViewsFactory {
  private val renderer = WidgetItemRenderer(context)
  private var items: List<WidgetItemState> = emptyList()

  override fun onCreate() {}

  override fun onDataSetChanged() {
    // The loader runs under this app's own identity rather than the caller's. The finally restores
    // it even if load throws, which leaves the previous list in place.
    val token = Binder.clearCallingIdentity()
    try {
      items = loader.load()
    } finally {
      Binder.restoreCallingIdentity(token)
    }
  }

  override fun onDestroy() {}

  override fun getCount(): Int = items.size

  override fun getItemId(position: Int): Long {
    return if (position < items.size) {
      items[position].hashCode().toLong()
    } else {
      0
    }
  }
  override fun getViewAt(position: Int): RemoteViews? =
      if (position < items.size) renderer.render(items[position]) else null
  override fun getLoadingView(): Nothing? = null
  override fun getViewTypeCount(): Int = 2
  override fun hasStableIds(): Boolean = false
}
