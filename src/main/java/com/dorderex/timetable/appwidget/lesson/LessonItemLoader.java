/*
 * Builds the row states for the lessons widget: it reads the week-cycle, enabled-day, next-day and
 * skip-date preferences, picks the day to show, and queries that day's lessons for the active
 * timetable. Each lesson goes with a highlight flag to the injected creator, which turns it into a
 * WidgetItemState. When today is shown, the first lesson still running or ahead is highlighted,
 * and after 100 ms a broadcast on the main looper asks the widget to scroll to it. A skipped date,
 * a holiday or a day with no lessons yields an empty list.
 */
package com.dorderex.timetable.appwidget.lesson;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Pair;

import com.dorderex.timetable.appwidget.WidgetExtraReceiver;
import com.dorderex.timetable.appwidget.core.WidgetItemLoader;
import com.dorderex.timetable.appwidget.core.WidgetItemState;
import com.dorderex.timetable.appwidget.core.WidgetItemStateCreator;
import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

@SuppressLint("UnknownNullness")
public final class LessonItemLoader implements WidgetItemLoader {

  private final Context context;
  private final SharedPreferences preferences;
  private final WidgetItemStateCreator<Pair<Lesson, Boolean>> creator;

  public LessonItemLoader(Context context, SharedPreferences preferences,
      WidgetItemStateCreator<Pair<Lesson, Boolean>> creator) {
    this.context = context;
    this.preferences = preferences;
    this.creator = creator;
  }

  @Override public List<WidgetItemState> load() {
    // Refreshes the creator's cached settings before any createViewModel call, so every row of
    // this load uses current theme and info choices.
    creator.updateEnv();

    String timetableId = TimetableProviderQueries.getActiveTimetableId(context);
    String weekCycle = preferences.getString("weekcycle", "1");

    String weekNumberSetting = preferences.getString("currentweek", "1");
    Set<String> enabledDaysSet = preferences.getStringSet("enableddays", PreferenceUtil.DEF_ENABLEDDAYS);
    int firstDayOfWeek = Integer.parseInt(preferences.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
    int[] enabledDays = TimeUtil.getEnabledDays(enabledDaysSet, firstDayOfWeek);
    long showNextDayCutoff = preferences.getLong("widget_shownextday", 0L);
    long skipMillis = preferences.getLong("no_school_date", 0L);

    // The calendar starts at now and is moved onto an enabled day; its hour and minute later give
    // the time used to pick the highlighted row.
    Calendar calendar = TimeUtil.setToNextEnabledDay(Calendar.getInstance(), enabledDays);
    boolean showNextDay = false;
    // A cutoff still in the future means next-day mode: one day is added, then the calendar is
    // moved past disabled days again.
    if (showNextDayCutoff > System.currentTimeMillis()) {
      showNextDay = true;
      calendar.add(Calendar.DAY_OF_WEEK, 1);
      TimeUtil.setToNextEnabledDay(calendar, enabledDays);
    }

    // no_school_date is a millisecond timestamp; a shown day at or before it gets no rows, while
    // the default 0 never matches a current date.
    if (calendar.getTimeInMillis() <= skipMillis) {
      return Collections.emptyList();
    }

    Holiday holiday = TimeUtil.isHoliday(context, calendar, timetableId);
    if (holiday != null) {
      return Collections.emptyList();
    }

    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so day is 0-based with Sunday as 0.
    int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
    int week = TimeUtil.getWeek(calendar, weekCycle, weekNumberSetting, firstDayOfWeek);

    ObjectCursor<Lesson> lessonsCursor = TimetableProviderQueries.getDayCursor(context, week, day, timetableId);

    // The cursor is closed on this early return as well as at the end.
    if (lessonsCursor.getCount() == 0) {
      lessonsCursor.close();
      return Collections.emptyList();
    }

    List<WidgetItemState> widgetItemStates = new ArrayList<>();
    int scrollTo = -1;
    // Minutes since midnight, so 09:30 gives 570; this is compared directly with lesson start and
    // end.
    int time = calendar.get(Calendar.HOUR_OF_DAY) * 60
        + calendar.get(Calendar.MINUTE);

    Lesson lesson;
    // Rewinds to before the first row so that moveToNext visits row 0.
    lessonsCursor.moveToPosition(-1);
    while (lessonsCursor.moveToNext()) {
      lesson = lessonsCursor.getModel();
      boolean highlight = false;

      // Only the first lesson in cursor order that is running or starts later is picked. With time
      // 570, a lesson running 540 to 585 matches as running.
      if (!showNextDay && scrollTo == -1 &&
          ((lesson.getStart() <= time && lesson.getEnd() > time)
              || (lesson.getStart() > time))) {
        scrollTo = lessonsCursor.getPosition();
        highlight = true;
      }

      widgetItemStates.add(creator.createViewModel(Pair.create(lesson, highlight)));
    }
    // In next-day mode nothing is highlighted and no scroll is sent. If every lesson has ended,
    // the scroll targets the last row.
    if (!showNextDay) {
      if (scrollTo == -1) scrollTo = lessonsCursor.getCount() - 1;
      int finalScrollTo = scrollTo;
      Timber.i("scrollTo: %d", scrollTo);
      // The lambda needs an effectively final value, hence finalScrollTo. The broadcast runs 100
      // ms after this call, which is after load has returned.
      new Handler(context.getMainLooper()).postDelayed(() -> {
        Intent scrollIntent = WidgetExtraReceiver.scrollToPositionIntent(context, finalScrollTo);
        context.sendBroadcast(scrollIntent);
      }, 100);
    }

    lessonsCursor.close();
    return widgetItemStates;
  }
}
