/*
 * Loads dashboard data on a background thread: today's week and weekday, any holiday covering now,
 * the current and next lesson (or a made-up break lesson), and a card summarising the next day
 * that has lessons. loadInBackground queries the timetable provider and returns a six-element
 * array built by getReturnValues, which also caches every element in fields. onStartLoading
 * redelivers that cache and reloads when the content observer registered in the constructor has
 * flagged a change, or when nothing is loaded yet. onReset cancels loading, unregisters the
 * observer and clears the cache.
 */
package com.dorderex.timetable.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.dorderex.timetable.R;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Subject;
import com.dorderex.timetable.notemute.NoteMuteUtil;
import com.dorderex.timetable.ui.DashboardFragment;
import com.dorderex.timetable.ui.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class DashboardLessonCursorLoader extends AsyncTaskLoader<Object[]> {

    /**
     * Registered on the provider URI with descendants, so any change to timetable data marks the
     * loader changed or forces a reload through the standard Loader machinery.
     */
    private final Loader<Object[]>.ForceLoadContentObserver mObserver;

    /**
     * These settings are read once in the constructor, so later preference changes take effect
     * only when a new loader is built.
     */
    private final String mTimetableId, mWeekCycle, mSwitchWeeks;
    private final int mFirstDay;
    /**
     * Cache of the last result; loaded tells onStartLoading whether it can deliver at once.
     */
    private boolean loaded = false;
    private Integer todayWeek, todayDay;
    private Holiday mHoliday;
    private Lesson mCurrentLesson, mNextLesson;
    private DashboardFragment.SubjectsCard mSubjectsCard;

    public DashboardLessonCursorLoader(Context context, String timetableId) {
        super(context);

        mTimetableId = timetableId;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        mWeekCycle = sp.getString("weekcycle", "1");
        mSwitchWeeks = sp.getString("currentweek", "1");
        // parseInt throws NumberFormatException if the stored value is not numeric.
        mFirstDay = Integer.parseInt(sp.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));

        mObserver = new ForceLoadContentObserver();

        context.getContentResolver().registerContentObserver(
                TimetableProviderContract.CONTENT_URI, true, mObserver);
    }

    /**
     * Fills every cache field and returns the values in the fixed order week, day, holiday,
     * current lesson, next lesson, subjects card; readers of the array depend on this order.
     */
    private Object[] getReturnValues(Integer week, Integer day, Holiday holiday, Lesson currentLesson, Lesson nextLesson, DashboardFragment.SubjectsCard subjectsCard) {
        loaded = true;
        todayWeek = week;
        todayDay = day;
        mHoliday = holiday;
        mCurrentLesson = currentLesson;
        mNextLesson = nextLesson;
        mSubjectsCard = subjectsCard;
        return new Object[]{week, day, holiday, currentLesson, nextLesson, subjectsCard};
    }

    @Override
    public Object[] loadInBackground() {

        Calendar cal = TimeUtil.getUTCCalendar();

        int week = TimeUtil.getWeek(cal, mWeekCycle, mSwitchWeeks, mFirstDay);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so day runs from 0 for Sunday to 6 for Saturday.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;

        // no lesson yet
        if (TimetableProviderQueries.getLessonCount(getContext(), mTimetableId) <= 0) {
            // An empty timetable yields only week and day, with the other four slots null.
            return getReturnValues(week, day, null, null, null, null);
        }

        ObjectCursor<Holiday> cursorHolidays = TimetableProviderQueries.getHolidaysForDateCursor(
                getContext(), cal.getTimeInMillis(), mTimetableId);

        // get current holiday
        Holiday currentHoliday = null;
        if (cursorHolidays.moveToFirst()) {
            currentHoliday = cursorHolidays.getModel();
            // indefinite holiday
            if (currentHoliday.getEnd() == Long.MAX_VALUE) {
                cursorHolidays.close();
                return getReturnValues(week, day, currentHoliday, null, null, null);
            }
        }
        cursorHolidays.close();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        Lesson currentLesson = null;
        Lesson nextLesson = null;

        // get current/next lesson
        long noschooldate = pref.getLong("no_school_date", 0);
        // Lessons are looked up only when now is past the stored no-school date (0 when unset, so
        // any current time passes) and no holiday covers today.
        if (cal.getTimeInMillis() > noschooldate && currentHoliday == null) {
            // no mute dates -> show lesson

            // now
            int weekd = TimeUtil.getWeek(cal, mWeekCycle, mSwitchWeeks, mFirstDay);
            int dayd = cal.get(Calendar.DAY_OF_WEEK) - 1;
            // Minutes since midnight, e.g. 9:45 gives 585.
            int time_now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

            ObjectCursor<Lesson> curCurrentLessons = TimetableProviderQueries.
                    getCurrentFutureLessonsCursor(getContext(), weekd, dayd, time_now, mTimetableId);

            // The first row is read as the lesson running now or coming next, and the second row
            // as the one after it.
            if (curCurrentLessons.moveToFirst()) {

                curCurrentLessons.moveToFirst();
                currentLesson = curCurrentLessons.getModel();

                // check if between lessons
                int time_lesson = currentLesson.getStart();
                int time_now2 = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                // A first row starting later than now means a break: e.g. start 600 with now 585
                // makes that row nextLesson and replaces currentLesson with a break entry of color
                // 0 and empty room that ends at 600.
                if (time_lesson > time_now2) {

                    // -> say now is break
                    nextLesson = currentLesson;

                    currentLesson = new Lesson();
                    currentLesson.setColor(0);
                    currentLesson.setSubject(getContext().getString(R.string.dashboard_break));
                    currentLesson.setRoom("");
                    currentLesson.setEnd(nextLesson.getStart());
                } else {
                    // Otherwise the first row is running now and the second row, if any, becomes
                    // the next lesson.
                    if (curCurrentLessons.moveToNext()) {
                        // get next lesson
                        nextLesson = curCurrentLessons.getModel();
                    }
                }
            }

            curCurrentLessons.close();
        }

        // if now is not after no_school_date, start with the day after it
        Calendar calNoSchoolDate = Calendar.getInstance();
        calNoSchoolDate.setTimeInMillis(noschooldate);
        // If the no-school date is now or later, the search starts on the day after it; only the
        // date fields are copied, so cal keeps its time of day.
        if (cal.compareTo(calNoSchoolDate) <= 0) {
            cal.set(calNoSchoolDate.get(Calendar.YEAR),
                    calNoSchoolDate.get(Calendar.MONTH),
                    calNoSchoolDate.get(Calendar.DAY_OF_MONTH));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            // With no holiday and no current lesson nothing is left today, so the search starts
            // tomorrow; a holiday moves the start to one millisecond after its end; with a current
            // lesson the search starts today, so today's lessons fill the card.
            if (currentHoliday == null && currentLesson == null) {
                // no lesson left today: start with the next day
                cal.add(Calendar.DAY_OF_YEAR, 1);
            } else if (currentHoliday != null) {
                // start after the current holiday
                cal.setTimeInMillis(currentHoliday.getEnd() + 1);
            }
        }

        // find the next day with lessons and collect its subjects
        int count = 0;
        DashboardFragment.SubjectsCard subjectsCard = null;
        while (true) {

            // Holiday days are skipped one day at a time, and an open-ended holiday ends the
            // search with no subjects card; otherwise the loop ends only on a day with lessons.
            Holiday holiday = NoteMuteUtil.isHoliday(getContext(), cal, mTimetableId);
            if (holiday != null) {
                if (holiday.getEnd() == Long.MAX_VALUE) {
                    return getReturnValues(week, day, currentHoliday, currentLesson, nextLesson, null);
                }
                cal.add(Calendar.DAY_OF_YEAR, 1);
                continue;
            }

            // Week and weekday are recomputed for each tested date so multi-week cycles pick the
            // right week.
            int searchWeek = TimeUtil.getWeek(cal, mWeekCycle, mSwitchWeeks, mFirstDay);
            int searchDay = cal.get(Calendar.DAY_OF_WEEK) - 1;

            // get all lessons on next lesson day
            ObjectCursor<Lesson> cursorFutureDay = TimetableProviderQueries.getDayCursor(
                    getContext(), searchWeek, searchDay, mTimetableId);

            count = cursorFutureDay.getCount();
            if (count > 0) {

                subjectsCard = new DashboardFragment.SubjectsCard();

                ArrayList<Subject> subjects = new ArrayList<>();
                cursorFutureDay.moveToFirst();
                while (!cursorFutureDay.isAfterLast()) {
                    Lesson lesson = cursorFutureDay.getModel();

                    Subject subject = new Subject(lesson.getTimetableId(), lesson.getSubject(),
                            lesson.getAbbreviation(), lesson.getColor());
                    // Duplicates are dropped via Subject.equals, keeping each subject's first
                    // appearance in row order.
                    if (!subjects.contains(subject)) {
                        subjects.add(subject);
                    }
                    // The card runs from the first row's start and room to the last row's end; a
                    // day with one row takes all three from that lesson.
                    if (cursorFutureDay.isFirst()) {
                        subjectsCard.start = lesson.getStart();
                        subjectsCard.place = lesson.getRoom();
                    }
                    if (cursorFutureDay.isLast()) {
                        subjectsCard.end = lesson.getEnd();
                    }

                    cursorFutureDay.moveToNext();
                }
                subjectsCard.subjects = subjects.toArray(new Subject[subjects.size()]);

                // The card holds cal itself, now set to the found day.
                subjectsCard.calendar = cal;
                cursorFutureDay.close();
                break;
            }
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cursorFutureDay.close();
        }

        return getReturnValues(week, day, currentHoliday, currentLesson, nextLesson, subjectsCard);
    }

    @Override
    public void deliverResult(Object[] data) {
        // Results arriving after reset are dropped, and a stopped loader does not pass them on;
        // the cache was already filled by getReturnValues.
        if (isReset()) {
            return;
        }

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (loaded) {
            // The cached result is handed over at once; calling getReturnValues here only rewrites
            // the same fields.
            deliverResult(getReturnValues(todayWeek, todayDay, mHoliday, mCurrentLesson, mNextLesson, mSubjectsCard));
        }
        if (takeContentChanged() || (!loaded)) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task
        cancelLoad();
    }

    @Override
    public void onCanceled(Object[] data) {
        // Ignore
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // The observer is registered only in the constructor, so after a reset this loader no
        // longer reacts to content changes.
        getContext().getContentResolver().unregisterContentObserver(mObserver);

        // Clearing the cache makes the next onStartLoading force a fresh load.
        loaded = false;
        todayWeek = null;
        todayDay = null;
        mHoliday = null;
        mCurrentLesson = null;
        mNextLesson = null;
        mSubjectsCard = null;
    }

}
