/*
 * Builds the frame of the lesson widgets: layout, background, a day title on the big widget,
 * header and list click targets, and an add-task button. It also adds a second button that
 * switches between today and the next day, and the text shown when the list is empty. The day
 * choice LessonLoader makes is repeated here from the same preferences, so the title and the empty
 * text match the rows. The static handlers store the switch in widget_shownextday and then refresh
 * the lesson widgets.
 */
package com.dorderex.timetable.appwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorderex.timetable.R;
import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.notemute.NoteMuteUtil;
import com.dorderex.timetable.ui.util.TimeUtil;
import com.dorderex.timetable.ui.util.UiUtil;

import java.util.Calendar;
import java.util.Set;

final class LessonViewModelCreator implements WidgetViewModel.Creator {
    private final Context context;
    private final SharedPreferences preferences;

    LessonViewModelCreator(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public WidgetViewModel createViewModel(boolean isBigWidget, int scrollTo) {
        Calendar dateCal = Calendar.getInstance();
        String dayAction = setupCalendarAndGetDayAction(dateCal);

        boolean nightMode = TaskViewModelCreator.nightMode(preferences);

        int layout = TaskViewModelCreator.getLayout(isBigWidget, nightMode);
        int backgroundColor = TaskViewModelCreator.getBackgroundColor(context, preferences, nightMode);

        String title = isBigWidget ? getTitle(dateCal) : null;

        // Each PendingIntent has its own request code. headerIntent and contentIntent wrap the
        // same main intent, and the different codes 923481 and 382201 keep them as separate
        // PendingIntents.
        PendingIntent headerIntent = UiUtil.activityPendingIntent(context,
                923481, UiUtil.mainIntent(context, 1));

        PendingIntent icon1Intent = UiUtil.activityPendingIntent(context,
                923492, UiUtil.addTaskIntent(context));

        int icon2 = getIcon2(dayAction);
        // The button broadcasts to TimetableWidgetProvider: widget_showlastday while the next day
        // is shown, and widget_shownextday otherwise.
        Intent dayActionIntent = new Intent(context, TimetableWidgetProvider.class).setAction(dayAction);
        PendingIntent icon2Intent = PendingIntent.getBroadcast(context, 923493,
                dayActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent contentIntent = UiUtil.activityPendingIntent(context,
                382201, UiUtil.mainIntent(context, 1));

        String emptyText = getEmptyText(dateCal);

        return new WidgetViewModel(layout, backgroundColor, title, headerIntent,
                R.drawable.ic_action_new_task, icon1Intent, icon2, icon2Intent, contentIntent,
                scrollTo, emptyText);
    }

    private String setupCalendarAndGetDayAction(Calendar now) {
        Set<String> days = preferences.getStringSet("enableddays", PreferenceUtil.DEF_ENABLEDDAYS);
        int firstDayOfWeek = Integer.parseInt(preferences.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
        int[] daysArray = TimeUtil.getEnabledDays(days, firstDayOfWeek);

        long showNextDayCutoff = preferences.getLong("widget_shownextday", 0L);
        Calendar cal = TimeUtil.setToNextEnabledDay(now, daysArray);

        // This is the same test as in LessonLoader.load, so both agree on whether the next day is
        // shown.
        boolean showNext = showNextDayCutoff > System.currentTimeMillis();
        String dayAction;

        if (showNext) {
            cal.add(Calendar.DAY_OF_WEEK, 1);
            TimeUtil.setToNextEnabledDay(cal, daysArray);
            // The action names the opposite state, so while the next day is shown the button
            // offers going back.
            dayAction = "widget_showlastday";
        } else {
            dayAction = "widget_shownextday";
        }
        return dayAction;
    }

    private String getTitle(Calendar cal) {
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
        String weekCycle = preferences.getString("weekcycle", "1");

        String title;
        // With weekcycle "1" the title names only the day; any other value also adds the week
        // label for the week TimeUtil.getWeek derives for cal.
        if (!weekCycle.equals("1")) {
            String switchWeeks = preferences.getString("currentweek", "1");
            int firstDayOfWeek = Integer.parseInt(preferences.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
            int week = TimeUtil.getWeek(cal, weekCycle, switchWeeks, firstDayOfWeek);
            String weekString = TimeUtil.getWeekString(context, week);

            title = String.format(context.getString(R.string.widget_timetable_header1),
                    TimeUtil.getStringForDay(day, Calendar.LONG), weekString);
        } else {
            title = String.format(context.getString(R.string.widget_timetable_header2),
                    TimeUtil.getStringForDay(day, Calendar.LONG));
        }
        return title;
    }

    private int getIcon2(String dayAction) {
        return dayAction.equals("widget_showlastday") ?
                R.drawable.ic_action_changeday_last : R.drawable.ic_action_changeday_next;
    }

    private String getEmptyText(Calendar cal) {
        String timetableId = preferences.getString("current_timetable", "default_timetable_id");

        long noSchoolDate = preferences.getLong("no_school_date", 0L);

        Holiday holiday = NoteMuteUtil.isHoliday(context, cal, timetableId);
        String emptyText;
        // A holiday found for the day takes priority over no_school_date. A holiday with a start
        // of 0 gets the before text and one with an end of Long.MAX_VALUE gets the after text;
        // only other holidays show their name.
        if (holiday != null) {
            if (holiday.getStart() == 0) {
                emptyText = context.getString(R.string.widget_small_before);
            } else if (holiday.getEnd() == Long.MAX_VALUE) {
                emptyText = context.getString(R.string.widget_small_after);
            } else {
                emptyText = holiday.getName();
            }
        } else if (cal.getTimeInMillis() <= noSchoolDate) {
            emptyText = context.getString(R.string.widget_small_notgoing);
        } else {
            // Used when the day is neither a holiday nor covered by no_school_date, which is the
            // case LessonLoader reaches when the day's cursor is empty.
            emptyText = context.getString(R.string.widget_small_noschool);
        }
        return emptyText;
    }


    static void handleActionNext(Context context, Intent intent) {
        Calendar now = Calendar.getInstance();
        // Moves to the last millisecond of the current local day. Stored as the cutoff, this keeps
        // the next day shown until midnight, after which both the loader and this class fall back
        // to today.
        now.set(Calendar.HOUR_OF_DAY, now.getActualMaximum(Calendar.HOUR_OF_DAY));
        now.set(Calendar.MINUTE, now.getActualMaximum(Calendar.MINUTE));
        now.set(Calendar.SECOND, now.getActualMaximum(Calendar.SECOND));
        now.set(Calendar.MILLISECOND, now.getActualMaximum(Calendar.MILLISECOND));

        updateAction(context, now.getTimeInMillis());
    }

    static void handleActionLast(Context context, Intent intent) {
        // 0 is never later than the current time, so the next-day view ends at once.
        updateAction(context, 0L);
    }

    @SuppressLint("ApplySharedPref")
    private static void updateAction(Context context, long showNextDayCutoff) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so the new cutoff is stored before updateLessonWidgets
        // runs.
        preferences.edit().putLong("widget_shownextday", showNextDayCutoff).commit();
        WidgetProvidersKt.updateLessonWidgets(context);
    }
}
