/*
 * Persists the day the lesson widgets show as the epoch millis of that date's last millisecond in
 * the default timezone, or 0 when cleared; commit writes synchronously.
 */
package com.dorderex.timetable.appwidget

import android.annotation.SuppressLint
import android.content.Context
import android.preference.PreferenceManager

@SuppressLint("ApplySharedPref")
class Data(context: Context) {

  private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

  fun setAppWidgetShownDay(date: LocalDate?) {
    preferences
        .edit()
        .putLong("widget_shownextday", date?.toMillis(23, 59, 59, 999) ?: 0)
        .commit()
  }
}
