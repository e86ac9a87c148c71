/*
 * Publishes the next lesson of the current timetable to a DashClock extension. onUpdateData asks
 * findNextLesson for the first current-or-future lesson. That method reads timetable and
 * week-cycle settings from the default preferences, returns nothing on a holiday, and otherwise
 * queries the provider with the current cycle week, weekday and minute of day. A null lesson hides
 * the extension by publishing null. Otherwise a status, title, body text and click intent are
 * built from the lesson.
 */
package com.dorderex.timetable.integrations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorderex.timetable.R;
import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.ProviderCompat;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.notemute.NoteMuteUtil;
import com.dorderex.timetable.ui.MainActivity;
import com.dorderex.timetable.utils.TimeUtil;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimetableDashClockExtension extends DashClockExtension {

    @Override
    protected void onInitialize(boolean isReconnected) {
        super.onInitialize(isReconnected);
        // Asks the host to call onUpdateData again each time the screen turns on, so the shown
        // lesson follows the clock without a timer of its own.
        setUpdateWhenScreenOn(true);
    }

    @Override
    protected void onUpdateData(int reason) {
        Lesson lesson = findNextLesson(this);

        if (lesson == null) {
            publishUpdate(null);
        } else {
            Intent intent = ProviderCompat.providerCompat(this).lessonIntent(this, lesson);

            DateFormat format = android.text.format.DateFormat.getTimeFormat(this);
            // The formatter's zone is forced to UTC, so it adds no device offset when rendering
            // the lesson start.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = TimeUtil.getTimeString(format, lesson.getStart());
            String contentText;
            // Four body layouts: time alone; time plus type; time plus room through one format
            // string; or time with type and room through another. For example, an empty room and a
            // type of Lab gives "time, Lab".
            if (lesson.getRoom().isEmpty() && lesson.getType().isEmpty()) {
                contentText = time;
            } else if (lesson.getRoom().isEmpty()) {
                contentText = time + ", " + lesson.getType();
            } else if (lesson.getType().isEmpty()) {
                contentText = time + ", " + String.format(getString(R.string.alarmreceiver_contenttext2),
                        lesson.getRoom());
            } else {
                contentText = time + ", " + String.format(getString(R.string.alarmreceiver_contenttext1),
                        lesson.getType(), lesson.getRoom());
            }

            ExtensionData data = new ExtensionData()
                    .visible(true)
                    .icon(R.drawable.ic_dashclock)
                    .status(lesson.getAbbreviation())
                    .expandedTitle(lesson.getSubject())
                    .expandedBody(contentText)
                    .clickIntent(intent);
            publishUpdate(data);
        }
    }

    /**
     * Returns null on a holiday or when the query finds no row. String preferences fall back to
     * their defaults, but firstdayofweek must parse as an integer, or Integer.parseInt throws.
     */
    private static Lesson findNextLesson(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String timetableId = preferences.getString("current_timetable", "default_timetable_id");
        String weekCycle = preferences.getString("weekcycle", "1");
        String switchWeeks = preferences.getString("currentweek", "1");
        int firstDayOfWeek = Integer.parseInt(preferences.getString("firstdayofweek",
                PreferenceUtil.DEF_FIRSTDAY));

        Calendar calendar = Calendar.getInstance();
        // The holiday lookup gets a UTC-converted calendar, while the week, weekday and minute
        // below are read from the local one.
        if (NoteMuteUtil.isHoliday(context, TimeUtil.getUTCCalendar(calendar), timetableId) != null) {
            return null;
        }

        int calWeek = TimeUtil.getWeek(calendar, weekCycle, switchWeeks, firstDayOfWeek);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives 0 for Sunday through 6 for
        // Saturday, the day numbering the query takes.
        int calWeekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // Minutes since midnight, e.g. 14:35 gives 14*60+35 = 875.
        int calTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        ObjectCursor<Lesson> cursor = TimetableProviderQueries.getCurrentFutureLessonsCursor(
                context, calWeek, calWeekDay, calTime, timetableId);
        // Only the first row is used, and the cursor is closed on both branches after reading it.
        if (cursor.moveToFirst()) {
            Lesson lesson = cursor.getModel();
            cursor.close();
            return lesson;
        } else {
            cursor.close();
            return null;
        }
    }
}
