/*
 * Creates one WidgetFactory per request and chooses the item loader from the widget provider
 * extra. When that extra is missing, it logs the intent and its extra keys as an error and falls
 * back to the default loader.
 */
package com.dorderex.timetable.appwidget

import android.content.Intent
import android.widget.RemoteViewsService
import timber.log.Timber

class WidgetFactoryService : RemoteViewsService() {

  override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
    val loader = intent.getStringExtra("timetable.EXTRA_WIDGET_PROVIDER")?.let {
      widgetItemLoader(this, it)
    } ?: run {
      val message = "Intent ${intent}; extra keys ${intent.extras?.keySet()?.joinToString()}"
      Timber.e(IllegalArgumentException(message))
      defaultWidgetItemLoader(this)
    }

    return WidgetFactory(this, loader)
  }

  companion object
}
