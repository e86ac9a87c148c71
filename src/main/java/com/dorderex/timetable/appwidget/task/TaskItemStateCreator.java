/*
 * Turns one Task into a widget list row. The row gets a layout and background for the widget
 * theme, a date column, a colour, the name, a third text line chosen by preference, and an Intent
 * that opens the task. updateEnv caches today's UTC midnight, the theme flag and the third-line
 * preference, and createViewModel reads those cached values, so updateEnv must be called first on
 * each refresh. The static helpers work without an instance, and the background helper builds on
 * TaskStateCreator's widget background.
 */
package com.dorderex.timetable.appwidget.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import com.dorderex.timetable.appwidget.core.WidgetItemState;
import com.dorderex.timetable.appwidget.core.WidgetItemStateCreator;
import com.dorderex.timetable.data.ProviderCompat;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.modules.legacy.appwidget.R;
import com.dorderex.timetable.utils.TimeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("UnknownNullness")
public final class TaskItemStateCreator implements WidgetItemStateCreator<Task> {

    private final Context context;
    private final SharedPreferences preferences;
    private final ProviderCompat compat;
    private boolean nightMode;
    @SuppressLint("SimpleDateFormat")
    private final DateFormat dateFormat = new SimpleDateFormat("d MMM");
    private String displayInfo;
    /**
     * Start of the current UTC day in milliseconds, set by updateEnv and used as the zero point
     * for day counts.
     */
    private long today;

    public TaskItemStateCreator(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        compat = ProviderCompat.providerCompat(context);

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void updateEnv() {
        Calendar c = TimeUtil.getUTCCalendar();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTimeInMillis();

        String theme = preferences.getString("themewidget", "light");
        nightMode = theme.equals("dark");
        displayInfo = preferences.getString("taskthirdinfo",
                "subject");
    }

    @Override
    public WidgetItemState createViewModel(Task task) {
        int layout = getLayout(nightMode);
        int bgColor = getBackgroundColor(
                context, preferences, nightMode, task.getType() == 1
        );

        Calendar date = TimeUtil.getUTCCalendar();
        date.setTimeInMillis(task.getDate());
        // Integer division truncates toward zero: a task 3.5 days after today's midnight gives 3,
        // and one half a day before it gives 0. Any value up to and including 7, negative values
        // too, shows as a day count; later dates show the formatted date and the weekday.
        long daysUntil = (task.getDate() - today) / DateUtils.DAY_IN_MILLIS;
        String datePrimary;
        String dateSecondary;
        if (daysUntil <= 7) {
            datePrimary = Long.toString(daysUntil);
            dateSecondary = context.getString(R.string.general_days);
        } else {
            datePrimary = dateFormat.format(date.getTime());
            dateSecondary = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        }

        int color = task.getColor();
        String name = task.getName();
        // Any preference other than "subject" picks the custom type, and so does a null
        // displayInfo if updateEnv was never called.
        String thirdInfo = "subject".equals(displayInfo) ? task.getSubject()
                : task.getCustomType();

        // Type 0 opens the homework screen; every other type, including type 1 which is
        // highlighted above, opens the exam screen.
        Intent intent = (task.getType() == 0)
                ? compat.homeworkIntent(context, task) : compat.examIntent(context, task);

        return new WidgetItemState(
                layout, bgColor, datePrimary, dateSecondary, color, name, thirdInfo, intent
        );
    }

    public static int getLayout(boolean nightMode) {
        return nightMode ? R.layout.appwidget_listitem_night : R.layout.appwidget_listitem_day;
    }

    public static int getBackgroundColor(
            Context context,
            SharedPreferences preferences,
            boolean nightMode,
            boolean needsHighlight
    ) {
        int baseColor = TaskStateCreator.getBackgroundColor(context, preferences, nightMode);
        int alpha = Color.alpha(baseColor);

        // Highlighted rows get a more opaque copy of the widget background; other rows are
        // transparent so the widget background shows through.
        if (needsHighlight) {
            // Above an alpha of 204, adding 64 would pass 255, so the theme's fixed highlight
            // colour is used instead.
            if (alpha > 204) {
                return nightMode
                        ? ContextCompat.getColor(context, R.color.widget_highlight_night)
                        : ContextCompat.getColor(context, R.color.widget_highlight_day);
            }

            int red = Color.red(baseColor);
            int green = Color.green(baseColor);
            int blue = Color.blue(baseColor);

            // For example, a base alpha of 127 becomes 191, and 191 (the default 75 percent
            // setting) becomes 255; min keeps the sum a valid alpha.
            alpha += 64;
            return Color.argb(Math.min(alpha, 255), red, green, blue);
        }
        return Color.TRANSPARENT;
    }
}
