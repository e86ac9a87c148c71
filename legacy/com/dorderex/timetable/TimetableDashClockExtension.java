/*
 * Publishes the next lesson of the current timetable to DashClock. findNextLesson reads the
 * timetable and week settings from shared preferences, skips holidays, and asks the provider for
 * lessons at or after the current week, day and minute. onUpdateData turns that lesson into the
 * status, title and body text, or hides the extension when there is none.
 */
package com.dorderex.timetable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.notemute.NoteMuteUtil;
import com.dorderex.timetable.ui.MainActivity;
import com.dorderex.timetable.util.PreferenceUtil;
import com.dorderex.timetable.util.TimeUtil;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.util.Calendar;

public class TimetableDashClockExtension extends DashClockExtension {

    @Override
    protected void onInitialize(boolean isReconnect) {
        super.onInitialize(isReconnect);
        // Makes DashClock request fresh data whenever the screen turns on, so the next lesson
        // stays current.
        setUpdateWhenScreenOn(true);
    }

    @Override
    protected void onUpdateData(int reason) {
        // A null lesson (holiday or nothing left) publishes null, which hides the extension.
        Lesson next = findNextLesson(this);
        if (next == null) {
            publishUpdate(null);
        } else {
            // Tapping opens MainActivity on navigation index 1 with the lesson passed as JSON
            // under "object".
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("navigation", 1);
            intent.putExtra("object", new Gson().toJson(next));

            String text;
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
            String time = TimeUtil.getTimeString(timeFormat, next.getStart());
            // The body text depends on which of room and type are empty: when both are empty only
            // the start time is shown, and otherwise one of three format strings is filled with
            // the time and the non-empty values.
            if (next.getRoom().isEmpty() && next.getType().isEmpty()) {
                text = time;
            } else if (next.getRoom().isEmpty()) {
                text = String.format(getString(R.string.dashclock_format_roomtype), time, next.getType());
            } else if (next.getType().isEmpty()) {
                text = String.format(getString(R.string.dashclock_format_teacher), time, next.getRoom());
            } else {
                text = String.format(getString(R.string.dashclock_format_roomteachertype), time, next.getRoom(), next.getType());
            }

            publishUpdate(new ExtensionData()
                    .visible(true)
                    .icon(R.drawable.ic_stat_notification)
                    .status(next.getAbbreviation())
                    .expandedTitle(next.getSubject())
                    .expandedBody(text)
                    .clickIntent(intent));
        }
    }

    /**
     * Returns null during a holiday or when the cursor has no rows. Otherwise it returns the model
     * of the first row.
     */
    public static Lesson findNextLesson(Context context) {
        Lesson lesson = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String timetableId = prefs.getString("current_timetable", "default_timetable_id");
        String weekcycleStr = prefs.getString("weekcycle", "1");
        String switchWeeks = prefs.getString("currentweek", "1");
        // The first-day-of-week preference is stored as a string and parsed here, so a non-numeric
        // value throws NumberFormatException.
        int firstDayOfWeek = Integer.parseInt(prefs.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));

        Calendar cal = Calendar.getInstance();
        if (NoteMuteUtil.isHoliday(context, cal, timetableId) == null) {
            int week = TimeUtil.getWeek(cal, weekcycleStr, switchWeeks, firstDayOfWeek);
            // Calendar numbers Sunday as 1, so this gives 0 for Sunday through 6 for Saturday.
            int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
            // Minutes since midnight: 14:05 gives 14*60+5 = 845.
            int time = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            ObjectCursor<Lesson> cursor = TimetableProviderQueries.getCurrentFutureLessonsCursor(context, week, day, time, timetableId);
            // The cursor is closed in both branches so it is released whether or not a row was
            // found.
            if (cursor.moveToFirst()) {
                lesson = cursor.getModel();
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return lesson;
    }
}
