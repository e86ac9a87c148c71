/*
 * Builds the frame of the task widget and holds theme helpers shared with the other creators.
 * createViewModel picks the layout and background from the theme preference and sets a title only
 * on the big widget. It points the header and list clicks at the main screen and the add button at
 * task entry, and leaves the second button empty. LessonViewModelCreator reuses nightMode,
 * getLayout and getBackgroundColor, and TaskItemViewModelCreator builds its row colors on
 * getBackgroundColor.
 */
package com.dorderex.timetable.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.dorderex.timetable.R;
import com.dorderex.timetable.ui.util.UiUtil;

final class TaskViewModelCreator implements WidgetViewModel.Creator {
    private final Context context;
    private final SharedPreferences preferences;

    TaskViewModelCreator(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public WidgetViewModel createViewModel(boolean isBigWidget, int scrollTo) {
        boolean nightMode = nightMode(preferences);

        int layout = getLayout(isBigWidget, nightMode);
        int backgroundColor = getBackgroundColor(context, preferences, nightMode);

        String headerTitle = isBigWidget ? context.getString(R.string.widget_title) : null;

        PendingIntent headerIntent = UiUtil.activityPendingIntent(context,
                923471, UiUtil.mainIntent(context, 3));

        PendingIntent icon1Intent = UiUtil.activityPendingIntent(context,
                923472, UiUtil.addTaskIntent(context));

        // The task widget has no second button, so both the icon and its intent are null.
        Integer icon2 = null;
        PendingIntent icon2Intent = null;

        PendingIntent taskIntent =
                UiUtil.activityPendingIntent(context, 382191,
                        UiUtil.mainIntent(context, 3));

        String emptyText = context.getString(R.string.widget_notasks);

        return new WidgetViewModel(layout, backgroundColor, headerTitle, headerIntent,
                R.drawable.ic_action_new_task, icon1Intent, icon2, icon2Intent, taskIntent,
                scrollTo, emptyText);
    }

    static boolean nightMode(SharedPreferences preferences) {
        // Any value other than "dark" selects the light theme.
        return preferences.getString("themewidget", "light").equals("dark");
    }

    static int getBackgroundColor(Context context, SharedPreferences preferences,
                                  boolean nightMode) {
        int backgroundColor = ContextCompat.getColor(context,
                nightMode ? R.color.__background_night : R.color.__background_day);
        String transparencyPref = preferences.getString("themewidget_transparency", "75");
        int transparency = Integer.parseInt(transparencyPref);
        // The preference is a percentage scaled to an alpha from 0 to 255: the default 75 gives
        // 191, and 100 gives 255, which leaves the resource color untouched. A value that is not a
        // whole number makes parseInt throw.
        int alpha = transparency * 255 / 100;
        if (alpha < 255) {
            backgroundColor = Color.argb(alpha, Color.red(backgroundColor),
                    Color.green(backgroundColor), Color.blue(backgroundColor));
        }
        return backgroundColor;
    }

    static int getLayout(boolean isBigWidget, boolean nightMode) {
        // There are four layouts: a top header for the big widget and a side header for the small
        // one, each in a night and a day form.
        return nightMode
                ? isBigWidget
                ? R.layout.appwidget_with_top_header_night
                : R.layout.appwidget_with_side_header_night
                : isBigWidget
                ? R.layout.appwidget_with_top_header_day
                : R.layout.appwidget_with_side_header_day;
    }
}
