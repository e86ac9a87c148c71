/*
 * Turns one lesson and its highlight flag into a widget row, reusing the layout and background
 * helpers of the task widget's creator. updateEnv caches the theme and third-info settings and has
 * to run before createViewModel, which reads them. Start and end are formatted with the locale's
 * time format pinned to UTC, and the row's click intent comes from ProviderCompat.
 */
package com.dorderex.timetable.appwidget.lesson;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.dorderex.timetable.appwidget.core.WidgetItemState;
import com.dorderex.timetable.appwidget.core.WidgetItemStateCreator;
import com.dorderex.timetable.appwidget.task.TaskItemStateCreator;
import com.dorderex.timetable.data.ProviderCompat;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.utils.TimeUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint("UnknownNullness")
public final class LessonItemStateCreator
    implements WidgetItemStateCreator<Pair<Lesson, Boolean>> {

  private final Context context;
  private final SharedPreferences preferences;
  private final DateFormat timeFormat;
  private final ProviderCompat compat;
  private boolean nightMode;
  private String displayInfo;

  public LessonItemStateCreator(Context context) {
    this.context = context;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    this.compat = ProviderCompat.providerCompat(context);
    this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);

    // Pins formatting to UTC for every start and end string, whatever the device's zone.
    timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  @Override public void updateEnv() {
    // Any theme value other than "dark" counts as light.
    nightMode = preferences.getString("themewidget", "light").equals("dark");
    displayInfo = preferences.getString("thirdinfo", "room");
  }

  @Override public WidgetItemState createViewModel(Pair<Lesson, Boolean> lessonAndHighlight) {
    Lesson lesson = lessonAndHighlight.first;
    boolean highlight = lessonAndHighlight.second;
    // The highlight is re-checked against the clock, so a lesson that has ended since loading
    // loses it: a time of 586 is past an end of 585. Only the end is checked here.
    if (highlight) {
      // check if lesson is over
      Calendar cal = Calendar.getInstance();
      int time = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
      if (time > lesson.getEnd()) {
        highlight = false;
      }
    }

    int layout = TaskItemStateCreator.getLayout(nightMode);
    int background = TaskItemStateCreator.getBackgroundColor(context, preferences, nightMode, highlight);
    String startTime = TimeUtil.getTimeString(timeFormat, lesson.getStart());
    String endTime = TimeUtil.getTimeString(timeFormat, lesson.getEnd());
    int color = lesson.getColor();
    String title = lesson.getSubject();
    // Any displayInfo value other than "teacher", including the default "room", shows the type.
    String info = "teacher".equals(displayInfo) ?
        lesson.getTeacher() : lesson.getType();
    // Room "B12" with type "Lab" gives "B12 - Lab". An empty room leaves info unchanged, and an
    // empty info gives "B12" alone.
    if (!lesson.getRoom().isEmpty() && !info.isEmpty()) {
      info = lesson.getRoom() + " - " + info;
    } else if (!lesson.getRoom().isEmpty()) {
      info = lesson.getRoom();
    }
    Intent intent = compat.lessonIntent(context, lesson);

    return new WidgetItemState(layout, background, startTime, endTime, color, title, info, intent);
  }
}
