/*
 * Handles four widget broadcasts: a manual refresh of one provider, scrolling the lesson widgets,
 * and switching their shown day forward or back. The companion builds explicit intents aimed at
 * this receiver with the same action strings and extras that onReceive matches, so the two must
 * change together. Each handler does its work inside an async block. The day switches first write
 * the shown day through Data, then refresh both lesson widget providers.
 */
package com.dorderex.timetable.appwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetExtraReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // Any other action, including null, matches no branch and is ignored.
    when (intent.action) {
      "timetable.ACTION_APPWIDGET_MANUAL_UPDATE" -> manualUpdate(context, intent)
      "timetable.ACTION_APPWIDGET_SCROLL_TO_POSITION" -> scrollToPosition(context, intent)
      "timetable.ACTION_APPWIDGET_SHOW_NEXT_DAY" -> showNextDay(context)
      "timetable.ACTION_APPWIDGET_SHOW_PREVIOUS_DAY" -> showPreviousDay(context)
    }
  }

  private fun manualUpdate(context: Context, intent: Intent) {
    async {
      val provider = intent.getStringExtra("timetable.EXTRA_WIDGET_PROVIDER")
      WidgetProvider.updateAppWidgets(context, provider)
    }
  }

  private fun scrollToPosition(context: Context, intent: Intent) {
    async {
      // A missing extra yields -1, the same value as the default scroll argument of
      // updateLessonWidgets.
      val position = intent.getIntExtra("timetable.EXTRA_SCROLL_POSITION", -1)
      updateLessonWidgets(context, position)
    }
  }

  private fun showNextDay(context: Context) {
    val data = Data(context)
    async {
      // Today's date is stored, which Data saves as today at 23:59:59.999. The previous-day
      // handler stores null, which Data saves as 0.
      data.setAppWidgetShownDay(LocalDate.now())
      updateLessonWidgets(context)
    }
  }

  private fun showPreviousDay(context: Context) {
    val data = Data(context)
    async {
      data.setAppWidgetShownDay(null)
      updateLessonWidgets(context)
    }
  }

  /**
   * Refreshes the full and the small timetable providers in that order, both with the same scroll
   * position.
   */
  private fun updateLessonWidgets(
    context: Context,
    lessonPositionToScrollTo: Int = -1
  ) {
    WidgetProvider.updateAppWidgets(
        context = context,
        provider = TimetableWidgetProvider::class.java.name,
        scrollTo = lessonPositionToScrollTo
    )
    WidgetProvider.updateAppWidgets(
        context = context,
        provider = SmallTimetableWidgetProvider::class.java.name,
        scrollTo = lessonPositionToScrollTo
    )
  }

  companion object {
    fun manualUpdateIntent(context: Context, provider: String): Intent {
      return Intent(context, WidgetExtraReceiver::class.java).apply {
        action = "timetable.ACTION_APPWIDGET_MANUAL_UPDATE"
        putExtra("timetable.EXTRA_WIDGET_PROVIDER", provider)
      }
    }

    @JvmStatic
    fun scrollToPositionIntent(context: Context, position: Int): Intent {
      return Intent(context, WidgetExtraReceiver::class.java).apply {
        action = "timetable.ACTION_APPWIDGET_SCROLL_TO_POSITION"
        putExtra("timetable.EXTRA_SCROLL_POSITION", position)
      }
    }

    @JvmStatic
    fun showNextDayIntent(context: Context): Intent {
      return Intent(context, WidgetExtraReceiver::class.java).apply {
        action = "timetable.ACTION_APPWIDGET_SHOW_NEXT_DAY"
      }
    }

    @JvmStatic
    fun showPreviousDayIntent(context: Context): Intent {
      return Intent(context, WidgetExtraReceiver::class.java).apply {
        action = "timetable.ACTION_APPWIDGET_SHOW_PREVIOUS_DAY"
      }
    }
  }
}
