/*
 * Turns one lesson plus a highlight flag into a list row for the lesson widgets. updateEnv reads
 * the theme and the third-info choice into fields, so it must run before a batch of
 * createViewModel calls; LessonLoader calls it at the start of each load. Row layout and
 * background come from TaskItemViewModelCreator's static helpers, so lesson rows and task rows
 * share one look.
 */
package com.dorderex.timetable.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.ui.util.TimeUtil;
import com.dorderex.timetable.ui.util.UiUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

final class LessonItemViewModelCreator implements WidgetItemViewModel.Creator<Pair<Lesson, Boolean>> {
    private final Context context;
    private final SharedPreferences preferences;
    private final DateFormat timeFormat;

    // env
    private boolean nightMode;
    private String displayInfo;

    LessonItemViewModelCreator(Context context) {
        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Uses the device's 12/24-hour time format, set to UTC so that no local zone offset is
        // added when TimeUtil formats lesson times with it.
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void updateEnv() {
        nightMode = preferences.getString("themewidget", "light").equals("dark");
        displayInfo = preferences.getString("thirdinfo", "room");
    }

    @Override
    public WidgetItemViewModel createViewModel(Pair<Lesson, Boolean> data) {
        Lesson lesson = data.first;
        boolean highlight = false;
        // The loader's flag is checked again against the clock and kept only while the current
        // minute of the day is at or before the lesson end. At 10:15 the value is 615, so a lesson
        // ending at 615 stays highlighted and one ending at 600 does not.
        if (data.second) {
            Calendar now = Calendar.getInstance();
            int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            if (nowMinutes <= lesson.getEnd()) highlight = true;
        }

        // items
        int layout = TaskItemViewModelCreator.getLayout(nightMode);
        int backgroundColor = TaskItemViewModelCreator.getBackgroundColor(
                context, preferences, nightMode, highlight);
        String startTime = TimeUtil.getTimeString(timeFormat, lesson.getStart());
        String endTime = TimeUtil.getTimeString(timeFormat, lesson.getEnd());
        int color = lesson.getColor();
        String title = lesson.getSubject();
        // Any setting other than "teacher", including the default "room", shows the lesson type.
        // With room "B12" and type "Lab" the result is "B12 - Lab". With an empty type it is just
        // "B12", and with an empty room the teacher or type stays alone.
        String info = "teacher".equals(displayInfo) ? lesson.getTeacher() : lesson.getType();
        if (!lesson.getRoom().isEmpty() && !info.isEmpty()) {
            info = lesson.getRoom() + " - " + info;
        } else if (!lesson.getRoom().isEmpty()) {
            info = lesson.getRoom();
        }
        Intent fillIntent = UiUtil.itemIntent(context, 1, lesson);

        return new WidgetItemViewModel(layout, backgroundColor, startTime, endTime, color, title, info,
                fillIntent);
    }
}
