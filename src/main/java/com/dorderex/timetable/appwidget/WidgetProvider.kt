package com.dorderex.timetable.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import com.dorderex.timetable.appwidget.core.WidgetRenderer
import com.dorderex.timetable.appwidget.core.WidgetState
import com.dorderex.timetable.data.ProviderCompatHelper
import com.dorderex.timetable.modules.legacy.appwidget.R
import java.util.Calendar
import timber.log.Timber

/*
 * A widget provider.
 * Handles layout updates
 * One extend this class to display diffrent data
 */
abstract class WidgetProvider : AppWidgetProvider() {

    /**
     * Runs when the first widget of this provider is added.
     */
    override fun onEnabled(context: Context) {
        val app = context.applicationContext
        ProviderCompatHelper.providerCompat(app).apply {
            noteMute(context, this@WidgetProvider.javaClass.toString(), false)
            dateChangedAlarm(context)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        update(context)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        update(context)
    }

    /**
     * Rendering runs off the main thread; async keeps the broadcast alive until it is done.
     */
    private fun update(context: Context) {
        async {
            // Uses the runtime subclass name, so each subclass only updates its own widgets; the
            // name must contain "Timetable" or "Tasks".
            WidgetProvider.updateAppWidgets(context, this::class.java.name)
        }
    }

    companion object {

        // Update appwidgets with data
        // provider is the classname of the appwidgets user class
        // scrollTo is the optional scrollto position
        internal fun updateAppWidgets(context: Context, provider: String, scrollTo: Int = -1) {
            Timber.i("update widget; provider %s", provider)
            val widgetStateCreator = widgetStateCreator(context, provider)
            val widgetRenderer = WidgetRenderer(context)
            // Widgets that produce an equal WidgetState share one rendered RemoteViews, so each
            // distinct state is rendered once.
            val renderedViews = mutableMapOf<WidgetState, RemoteViews>()

            // Get the ids of all appwidgets of this provider
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // With no placed widgets the loop does nothing, but an unknown provider still throws
            // above.
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, provider))
            // Widget updates are posted to the main thread; this method itself runs on a worker
            // thread.
            val handler = Handler(Looper.getMainLooper())
            // Data is passed via this intent
            val intent = Intent(context, WidgetFactoryService::class.java)
                    .putExtra("timetable.EXTRA_WIDGET_PROVIDER", provider)
                    .putUpdateValues()
            // Get each appwidget
            for (id in ids) {
                // Get all view_models and there corresponding layout
                val state = widgetStateCreator.createViewModel(
                        appWidgetManager.isWidgetBig(id), scrollTo)
                val rv = renderedViews[state] ?: widgetRenderer.render(state, intent).also {
                    renderedViews[state] = it
                }
                //Update the widget
                handler.post {
                    appWidgetManager.updateAppWidget(id, rv)
                    // -1 means no scroll request; only a real update reloads the list data, while
                    // a scroll just replaces the views.
                    if (scrollTo == -1){
                        appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.widget_list)
                    }
                }
            }
        }

        // Adds the current time, truncated to the full hour, as "update-time"
        private fun Intent.putUpdateValues(): Intent {
            // Truncates to the full hour in the default time zone, e.g. 14:37:12.500 becomes
            // 14:00:00.000.
            val now = Calendar.getInstance().apply {
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            putExtra("update-time", now.timeInMillis)
            return this
        }

    }
}
