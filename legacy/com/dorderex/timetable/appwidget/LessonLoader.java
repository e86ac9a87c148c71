/*
 * Builds the rows for the lesson widgets. It picks the day to show and returns an empty list when
 * that day is skipped, a holiday or has no lessons; otherwise the creator makes one row per
 * lesson. While today is shown, it marks the running or next lesson and then scrolls both lesson
 * widget sizes to that lesson. The shown day moves one enabled day ahead while widget_shownextday
 * holds a future time, which LessonViewModelCreator.handleActionNext sets to the end of today.
 */
package com.dorderex.timetable.appwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Pair;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.notemute.NoteMuteUtil;
import com.dorderex.timetable.ui.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

final class LessonLoader implements WidgetFactory.Loader {
    private final Context context;
    private final SharedPreferences preferences;
    private final WidgetItemViewModel.Creator<Pair<Lesson, Boolean>> creator;

    LessonLoader(Context context,
                 SharedPreferences preferences,
                 WidgetItemViewModel.Creator<Pair<Lesson, Boolean>> creator) {
        this.context = context;
        this.preferences = preferences;
        this.creator = creator;
    }

    @Override
    public List<WidgetItemViewModel> load() {
        // Refreshes the creator's cached theme and info settings before any row is built.
        creator.updateEnv();

        String timetableId = preferences.getString("current_timetable", "default_timetable_id");

        String weekCycle = preferences.getString("weekcycle", "1");
        String switchWeeks = preferences.getString("currentweek", "1");

        Set<String> days = preferences.getStringSet("enableddays", PreferenceUtil.DEF_ENABLEDDAYS);
        int firstDayOfWeek = Integer.parseInt(
                preferences.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
        int[] daysArray = TimeUtil.getEnabledDays(days, firstDayOfWeek);

        long showNextDayCutoff = preferences.getLong("widget_shownextday", 0L);
        long noSchoolDate = preferences.getLong("no_school_date", 0L);

        Calendar cal = Calendar.getInstance();
        cal = TimeUtil.setToNextEnabledDay(cal, daysArray);

        // This stays true only until the stored cutoff passes. A cutoff of 0 from handleActionLast
        // is never in the future, and the end-of-day cutoff from handleActionNext expires at
        // midnight.
        boolean showNext = showNextDayCutoff > System.currentTimeMillis();

        if (showNext) {
            cal.add(Calendar.DAY_OF_WEEK, 1);
            TimeUtil.setToNextEnabledDay(cal, daysArray);
        }

        // Days on or before the stored no_school_date show no rows; the text for the empty list
        // comes from LessonViewModelCreator.getEmptyText.
        if (cal.getTimeInMillis() <= noSchoolDate) return Collections.emptyList();

        if (NoteMuteUtil.isHoliday(context, cal, timetableId) != null) {
            return Collections.emptyList();
        }

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so day is 0 for Sunday through 6 for Saturday.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
        int currWeek = TimeUtil.getWeek(cal, weekCycle, switchWeeks, firstDayOfWeek);

        ObjectCursor<Lesson> cursor = TimetableProviderQueries.getDayCursor(context, currWeek, day, timetableId);
        // The cursor is closed on this early return as well as at the end of the method.
        if (cursor.getCount() == 0) {
            cursor.close();
            return Collections.emptyList();
        }

        List<WidgetItemViewModel> viewModels = new ArrayList<>();

        int currentNextLesson = -1;

        // Minutes since midnight of cal, in the same unit as the lesson start and end values; for
        // example, 9:30 gives 570.
        int nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Lesson lesson = cursor.getModel();
            boolean highlight = false;

            // highlighted = currently running or next lesson to start
            if (!showNext && currentNextLesson == -1) {
                // Only the first match in cursor order is taken. A lesson starting at exactly
                // nowMinutes counts as running.
                if (lesson.getStart() <= nowMinutes && lesson.getEnd() > nowMinutes ||
                        lesson.getStart() > nowMinutes) {
                    currentNextLesson = cursor.getPosition();
                    highlight = true;
                }
            }

            WidgetItemViewModel item = creator.createViewModel(Pair.create(lesson, highlight));
            viewModels.add(item);
        }

        // No lesson qualifies when every lesson has already ended, so the list scrolls to the last
        // row instead. Nothing is scrolled while the next day is shown.
        if (!showNext) {
            final int scrollTo;
            if (currentNextLesson != -1) {
                scrollTo = currentNextLesson;
            } else {
                scrollTo = cursor.getCount() - 1;
            }
            Timber.i("scrollTo: %d", scrollTo);

            // The scroll is posted to the main looper 100 ms later instead of being done inside
            // load(), and both widget provider classes receive the same position.
            Handler handler = new Handler(context.getMainLooper());
            handler.postDelayed(() -> {
                WidgetProvidersKt.updateScrollPosition(context,
                        TimetableWidgetProvider.class, scrollTo);
                WidgetProvidersKt.updateScrollPosition(context,
                        SmallTimetableWidgetProvider.class, scrollTo);
            }, 100L);
        }

        cursor.close();
        return viewModels;
    }
}
