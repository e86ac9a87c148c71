package com.dorderex.timetable.appwidget

import java.util.Calendar

/**
 * month is 1-based (1 = January) while Calendar is 0-based, so toMillis subtracts 1 and now() adds
 * 1.
 */
data class LocalDate(
  val year: Int,
  val month: Int,
  val day: Int
) {
  /** Returns the time in millis of this date at the specified time of day in the default timezone */
  fun toMillis(hour: Int, minute: Int, second: Int, millisecond: Int): Long {
    val cal = Calendar.getInstance()
    // Calendar is lenient by default, so out-of-range values roll over: day 32 of month 1 gives 1
    // February.
    cal.set(year, month - 1, day, hour, minute, second)
    // set(year, ..., second) leaves milliseconds untouched, so without this line the current
    // instant's milliseconds would leak in.
    cal.set(Calendar.MILLISECOND, millisecond)
    return cal.timeInMillis
  }

  companion object {
    /** Returns the date in the default timezone at the moment this was called */
    fun now(): LocalDate {
      val cal = Calendar.getInstance()
      return LocalDate(
          year = cal.get(Calendar.YEAR),
          month = cal.get(Calendar.MONTH) + 1,
          day = cal.get(Calendar.DAY_OF_MONTH)
      )
    }
  }
}
