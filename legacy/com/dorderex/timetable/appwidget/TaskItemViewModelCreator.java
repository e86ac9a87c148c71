/*
 * Turns one task into a list row for the task widget, and also supplies the row layout and
 * highlight background used by LessonItemViewModelCreator. updateEnv caches today's UTC midnight,
 * the theme and the info choice, so it must run before a batch of createViewModel calls;
 * TaskLoader does this in load. The left column shows a day count for tasks up to a week ahead,
 * and a date with a short weekday beyond that.
 */
package com.dorderex.timetable.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

import com.dorderex.timetable.R;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.ui.util.TimeUtil;
import com.dorderex.timetable.ui.util.UiUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

final class TaskItemViewModelCreator implements WidgetItemViewModel.Creator<Task> {
    private final Context context;
    private final SharedPreferences preferences;
    private final DateFormat dateFormat;

    // env
    private long today;
    private boolean nightMode;
    private String displayInfo;

    TaskItemViewModelCreator(Context context) {
        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The pattern "d MMM" in UTC matches the UTC calendars used for task dates and for today,
        // giving text such as "5 Mar".
        dateFormat = new SimpleDateFormat("d MMM");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void updateEnv() {
        Calendar todayCal = TimeUtil.getUTCCalendar();
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        today = todayCal.getTimeInMillis();

        nightMode = preferences.getString("themewidget", "light").equals("dark");
        displayInfo = preferences.getString("taskthirdinfo", "subject");
    }

    @Override public WidgetItemViewModel createViewModel(Task task) {
        // Tasks of type 1 get the highlighted background.
        boolean highlight = (task.getType() == 1);

        // items
        int layout = getLayout(nightMode);
        int backgroundColor = getBackgroundColor(context, preferences, nightMode, highlight);
        Calendar cal = TimeUtil.getUTCCalendar();
        cal.setTimeInMillis(task.getDate());
        String preLine1;
        String preLine2;
        // Counts whole days from today's UTC midnight, truncated toward zero. A task due 3 days
        // later shows "3", and one due 10 days later shows its date and weekday. Past tasks also
        // fall at or under 7, so they show 0 or a negative count.
        long days = (task.getDate() - today) / DateUtils.DAY_IN_MILLIS;
        if (days <= 7) {
            preLine1 = Long.toString(days);
            preLine2 = context.getString(R.string.general_days);
        } else {
            preLine1 = dateFormat.format(cal.getTime());
            preLine2 = cal.getDisplayName(
                    Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        }
        int color = task.getColor();
        String title = task.getName();
        // Any setting other than "subject" shows the task's custom type.
        String info = "subject".equals(displayInfo) ? task.getSubject() : task.getCustomType();
        // Type 0 opens navigation 3; any other type opens navigation 4.
        int navigation = (task.getType() == 0) ? 3 : 4;
        Intent fillIntent = UiUtil.itemIntent(context, navigation, task);

        return new WidgetItemViewModel(layout, backgroundColor, preLine1, preLine2, color, title, info,
                fillIntent);
    }

    static int getBackgroundColor(Context context, SharedPreferences preferences, boolean nightMode,
                                  boolean highlight) {
        int backgroundColor = TaskViewModelCreator.getBackgroundColor(
                context, preferences, nightMode);
        int alpha = Color.alpha(backgroundColor);

        // Rows that are not highlighted get 0, a fully transparent color, so the widget background
        // shows through.
        int newColor = 0;
        if (highlight) {
            // 204 is 80% of 255. Above it a fixed highlight color is used; otherwise the
            // background gains 64 alpha, capped at 255. The default transparency 75 gives alpha
            // 191, which is raised to 255, and 50 gives 127, which is raised to 191.
            if (alpha > 204) {
                newColor = nightMode ?
                        ContextCompat.getColor(context, R.color.widget_highlight_night) :
                        ContextCompat.getColor(context, R.color.widget_highlight_day);
            } else {
                alpha = Math.min(alpha + 64, 255);
                newColor = Color.argb(alpha, Color.red(backgroundColor),
                        Color.green(backgroundColor), Color.blue(backgroundColor));
            }
        }
        return newColor;
    }

    static int getLayout(boolean nightMode) {
        return nightMode ? R.layout.appwidget_listitem_night : R.layout.appwidget_listitem_day;
    }
}
