/*
 * Runs widget refreshes as queued background work. For the provider class named in the incoming
 * intent, it asks that provider's Creator for a view model for each placed widget. The widget's
 * height decides the size passed to the Creator. Each model is turned into RemoteViews, or reused
 * from a cache when an equal model was built before. The RemoteViews are then pushed to the widget
 * on the main thread.
 */
package com.dorderex.timetable.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.app.JobIntentService
import android.view.View
import android.widget.RemoteViews

import com.dorderex.timetable.R

import timber.log.Timber

class WidgetUpdateService : JobIntentService() {

    companion object {
        /**
         * Every call uses job id 11, so all refresh requests share one work queue for this
         * service.
         */
        internal fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, WidgetUpdateService::class.java, 11, work)
        }
    }

    private lateinit var creators: Map<Class<out AppWidgetProvider>, WidgetViewModel.Creator>
    private lateinit var manager: AppWidgetManager

    private lateinit var mainThread: Handler

    private lateinit var preferences: SharedPreferences
    /**
     * Keyed by the data class's equality, so any two models with equal fields reuse one
     * RemoteViews. The map is never cleared while this service instance lives.
     */
    private val viewCache = mutableMapOf<WidgetViewModel, RemoteViews>()

    override fun onCreate() {
        super.onCreate()
        creators = WidgetViewModel[this]
        manager = AppWidgetManager.getInstance(this)
        // Posts widget updates to the main looper instead of making them from the worker thread
        // that runs onHandleWork.
        mainThread = Handler(mainLooper)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
    }

    override fun onHandleWork(intent: Intent) {
        val provider = getWidgetProvider(intent)
        Timber.i("update widget; action %s; provider %s", intent.action, provider.name)
        // A missing extra gives -1, which the Creator contract treats as no scroll.
        val scrollTo = intent.getIntExtra("com.dorderex.timetable.extra.WIDGET_SCROLL", -1)
        updateWidgets(provider, scrollTo)
    }

    private fun updateWidgets(widgetProviderClass: Class<out AppWidgetProvider>, scrollTo: Int) {
        val provider = ComponentName(this, widgetProviderClass)
        val ids = manager.getAppWidgetIds(provider)
        // Throws IllegalStateException for a provider class that is not in the map built by
        // WidgetViewModel.get.
        val creator = checkNotNull(creators[widgetProviderClass])
        val adapter = Intent(this, WidgetFactoryService::class.java).putWidgetProviderName(widgetProviderClass)
        for (appWidgetId in ids) {
            val big = isWidgetBig(appWidgetId)
            val model = creator.createViewModel(big, scrollTo)
            // The adapter intent is shared by every widget in the loop, and buildRemoteViews
            // changes its data in place.
            val views = viewCache.getOrPut(model) { buildRemoteViews(model, adapter) }
            mainThread.post {
                manager.updateAppWidget(appWidgetId, views)
                // With no scroll target, the list's data is also marked changed so its items
                // reload. A scroll request only applies the new views.
                if (scrollTo == -1) {
                    manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)
                }
            }
        }
    }

    private fun buildRemoteViews(widgetViewModel: WidgetViewModel, adapter: Intent): RemoteViews {
        val views = RemoteViews(packageName, widgetViewModel.layout)

        views.setInt(R.id.widget_root, "setBackgroundColor", widgetViewModel.backgroundColor)

        if (widgetViewModel.title != null) {
            views.setTextViewText(R.id.widget_title, widgetViewModel.title)
            views.setOnClickPendingIntent(R.id.widget_title, widgetViewModel.titleIntent)
        }

        if (widgetViewModel.icon1 != null) {
            views.setImageViewResource(R.id.widget_icon1, widgetViewModel.icon1)
            views.setOnClickPendingIntent(R.id.widget_icon1, widgetViewModel.icon1Intent)
            views.setViewVisibility(R.id.widget_icon1, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.widget_icon1, View.GONE)
        }

        if (widgetViewModel.icon2 != null) {
            views.setImageViewResource(R.id.widget_icon2, widgetViewModel.icon2)
            views.setOnClickPendingIntent(R.id.widget_icon2, widgetViewModel.icon2Intent)
            views.setViewVisibility(R.id.widget_icon2, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.widget_icon2, View.GONE)
        }

        // Intent equality ignores extras, so the adapter intent's own URI form is put into its
        // data. That way, adapter intents that differ only in extras stay distinct to the system.
        adapter.data = Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME))

        views.setRemoteAdapter(R.id.widget_list, adapter)
        views.setPendingIntentTemplate(
            R.id.widget_list,
            widgetViewModel.pendingIntentTemplate
        )

        if (widgetViewModel.scrollTo >= 0) {
            views.setScrollPosition(R.id.widget_list, widgetViewModel.scrollTo)
        }

        views.setEmptyView(R.id.widget_list, R.id.widget_empty)
        views.setTextViewText(R.id.widget_empty, widgetViewModel.emptyText)

        return views
    }

    private fun isWidgetBig(appWidgetId: Int): Boolean {
        val widgetMinHeight = manager.getAppWidgetOptions(appWidgetId)
            .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

        // Worked example: a minimum height of 110 gives 1 cell, so the widget is small. A height
        // of 111 gives 2 cells, so it is big.
        return getCellsForSize(widgetMinHeight) > 1
    }

    // Number of home screen cells a widget size spans (n cells take 70 * n - 30)
    private fun getCellsForSize(size: Int): Int {
        // Starts at 2 so that sizes up to 110, including 0, give 1 cell. Each extra step of 70
        // adds one cell.
        var n = 2
        while (70 * n - 30 < size) {
            ++n
        }
        return n - 1
    }

}
