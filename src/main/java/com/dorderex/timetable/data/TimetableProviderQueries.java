/*
 * Builds the content-provider queries for lessons, tasks, holidays and timetables, each either as
 * an ObjectCursorLoader for loader-based loading or as an ObjectCursor wrapped around an immediate
 * ContentResolver query. Most queries keep one timetable by binding the timetableId argument to
 * the json column, and keep only rows whose deleted column holds the text 'false'. Private helpers
 * build the selection-argument arrays, whose order must match the ? placeholders of the matching
 * selection. The class keeps no state of its own; the only outside state it reads is the default
 * SharedPreferences.
 */
package com.dorderex.timetable.data;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dorderex.timetable.data.TimetableProviderContract.Holidays;
import com.dorderex.timetable.data.TimetableProviderContract.Lessons;
import com.dorderex.timetable.data.TimetableProviderContract.Tasks;
import com.dorderex.timetable.data.TimetableProviderContract.Timetables;
import com.dorderex.timetable.data.converter.HolidayDb;
import com.dorderex.timetable.data.converter.LessonDb;
import com.dorderex.timetable.data.converter.TaskDb;
import com.dorderex.timetable.data.converter.TimetableDb;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.data.model.Timetable;

public class TimetableProviderQueries {

    /**
     * Reads the "lessonnumb" preference, defaulting to "15", and passes the stored string on
     * unparsed. The array order (week, lesson cap, timetable) follows the three placeholders in
     * getWeekCursorLoader.
     */
    private static String[] getWeekSelectionArgs(Context context, int currentWeek, String timetableId) {
        String maxLessonNumber = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("lessonnumb", "15");
        return new String[]{Integer.toString(currentWeek), maxLessonNumber, timetableId};
    }

    private static String[] getDaySelectionArgs(Context context, int currentWeek, int currentDay, String timetableId) {
        String maxLessonNumber = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("lessonnumb", "15");
        // Unlike the week variant, the preference is parsed here, so a stored value that is not a
        // decimal integer makes Integer.parseInt throw NumberFormatException and the day query is
        // never built.
        int maxLessonNumberInt = Integer.parseInt(maxLessonNumber);

        // Order matches week, day, lesson cap, timetable in the day selections.
        return new String[]{Integer.toString(currentWeek), Integer.toString(currentDay),
                Integer.toString(maxLessonNumberInt), timetableId};
    }

    private static String[] getSearchLessonSelectionArgs(String query, String timetableId) {
        // Wraps the query in % on both sides for a contains-match under LIKE; an empty query gives
        // "%%", which matches every non-null subject.
        String pattern = "%" + query + "%";
        return new String[]{pattern, timetableId};
    }

    private static String[] getTasksSelectionArgs(int type1, int type2, String timetableId) {
        return new String[]{Integer.toString(type1), Integer.toString(type2), timetableId};
    }

    private static String[] getTasksStateSelectionArgs(int type1, int type2, boolean done, String timetableId) {
        // Boolean.toString yields "true" or "false", the same text the selections compare tdone
        // against.
        return new String[]{Integer.toString(type1), Integer.toString(type2), Boolean.toString(done), timetableId};
    }

    private static String[] getSearchTasksSelectionArgs(String nameQuery, String subjectQuery, String timetableId) {
        String namePattern = "%" + nameQuery + "%";
        String subjectPattern = "%" + subjectQuery + "%";

        // Subject pattern comes first because getSearchTasksCursorLoader tests tsubject before
        // tname.
        return new String[]{subjectPattern, namePattern, timetableId};
    }

    /**
     * Lessons with lweek 0 are returned whatever currentWeek is, alongside those whose lweek
     * equals currentWeek, and llesson is capped by the lesson-number preference. Rows come sorted
     * by day, then start, then end.
     */
    public static ObjectCursorLoader<Lesson> getWeekCursorLoader(Context context, int currentWeek, String timetableId) {
        return new ObjectCursorLoader<>(
                context,
                Lessons.CONTENT_URI,
                null,
                "(lweek= 0 OR lweek= ?) AND " +
                        "llesson<= ? AND json= ? AND " +
                        "deleted= 'false'",
                getWeekSelectionArgs(context, currentWeek, timetableId),
                "lday ASC, lstart ASC, lend ASC",
                LessonDb.class);
    }

    /**
     * Same filter as the week loader plus lday; for example week 2, day 3 and the default cap
     * return rows with lweek 0 or 2, lday 3 and llesson up to 15.
     */
    public static ObjectCursorLoader<Lesson> getDayCursorLoader(Context context, int currentWeek, int currentDay, String timetableId) {
        return new ObjectCursorLoader<>(
                context,
                Lessons.CONTENT_URI,
                null,
                "(lweek= 0 OR lweek= ?) AND " +
                        "lday= ? AND llesson<= ? AND " +
                        "json= ? AND deleted= 'false'",
                getDaySelectionArgs(context, currentWeek, currentDay, timetableId),
                "lday ASC, lstart ASC, lend ASC",
                LessonDb.class);
    }

    /**
     * Runs the day query at once instead of through a loader; the raw cursor, which may be null,
     * is handed to ObjectCursor, and nothing here closes it.
     */
    public static ObjectCursor<Lesson> getDayCursor(Context context, int currentWeek, int currentDay, String timetableId) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(
                Lessons.CONTENT_URI,
                null,
                "(lweek= 0 OR lweek= ?) AND " +
                        "lday= ? AND llesson<= ? AND " +
                        "json= ? AND deleted= 'false'",
                getDaySelectionArgs(context, currentWeek, currentDay, timetableId),
                "lday ASC, lstart ASC, lend ASC"
        );
        return new ObjectCursor<>(cursor, LessonDb.class);
    }

    /**
     * Matches the subject anywhere in lsubject, and sorts by subject first so lessons of one
     * subject stay together.
     */
    public static ObjectCursorLoader<Lesson> getSearchLessonCursorLoader(Context context, String query, String timetableId) {
        return new ObjectCursorLoader<>(
                context,
                Lessons.CONTENT_URI,
                null,
                "lsubject LIKE ? AND json= ? AND " +
                        "deleted= 'false'",
                getSearchLessonSelectionArgs(query, timetableId),
                "lsubject ASC, lweek ASC, lday ASC, " +
                        "lstart ASC, lend ASC",
                LessonDb.class);
    }

    /**
     * Appends the id as a path segment and passes no selection, projection or sort, so which row
     * comes back rests on how the provider resolves that path.
     */
    public static ObjectCursorLoader<Lesson> getLessonCursorLoader(Context context, String lessonId) {
        Uri uri = Uri.parse(Lessons.CONTENT_URI+"/"+lessonId);

        return new ObjectCursorLoader<>(
                context,
                uri,
                null,
                null,
                null,
                null,
                LessonDb.class);
    }

    /**
     * The ordering puts rows with tdone 'false' first, since 'false' sorts before 'true' as text,
     * ordered by date ascending; done rows sort by negated date, so done tasks dated 100 and 200
     * become -100 and -200 and the one dated 200 comes first.
     */
    public static ObjectCursorLoader<Task> getTasksCursorLoader(Context context, int type1, int type2, String timetableId) {
        return new ObjectCursorLoader<>(
                context,
                Tasks.CONTENT_URI,
                null,
                "(ttype= ? OR ttype= ?) AND json= ? AND deleted= 'false'",
                getTasksSelectionArgs(type1, type2, timetableId),
                "tdone ASC, CASE WHEN " +
                        "tdone='false' THEN " +
                        "tdate" +
                        " else -" +
                        "tdate END asc",
                TaskDb.class);
    }

    /**
     * Adds a tdone filter to the type filter; with done fixed, the tdone sort key is constant and
     * only one CASE branch applies, so open tasks come oldest date first and done ones newest
     * first.
     */
    public static ObjectCursor<Task> getTasksCursor(Context context, int type1, int type2, boolean done, String timetableId) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(
                Tasks.CONTENT_URI,
                null,
                "(ttype= ? OR " +
                        "ttype= ?) AND " +
                        "tdone= ? AND " +
                        "json= ? AND " +
                        "deleted= 'false'",
                getTasksStateSelectionArgs(type1, type2, done, timetableId),
                "tdone ASC, CASE WHEN " +
                        "tdone='false' THEN " +
                        "tdate" +
                        " else -" +
                        "tdate END asc"
        );
        return new ObjectCursor<>(cursor, TaskDb.class);
    }

    /**
     * The same search text is bound to both subject and name, so a task matches when either column
     * contains it.
     */
    public static ObjectCursorLoader<Task> getSearchTasksCursorLoader(Context context,
            String search, String timetableId) {
        return new ObjectCursorLoader<>(
                context,
                Tasks.CONTENT_URI,
                null,
                "(tsubject LIKE ? OR " +
                        "tname LIKE ?) AND " +
                        "json= ? AND deleted= 'false'",
                getSearchTasksSelectionArgs(search, search, timetableId),
                "tdone ASC, CASE WHEN " +
                        "tdone='false' THEN " +
                        "tdate" +
                        " else -" +
                        "tdate END asc",
                TaskDb.class);
    }

    /**
     * Like getLessonCursorLoader, the row is picked only by the id appended to the tasks URI.
     */
    public static ObjectCursorLoader<Task> getTaskCursorLoader(Context context, String taskId) {
        Uri uri = Uri.parse(Tasks.CONTENT_URI+"/"+taskId);

        return new ObjectCursorLoader<>(
                context,
                uri,
                null,
                null,
                null,
                null,
                TaskDb.class);
    }


    /**
     * With onlyNormal, rows with hstart 0 or hend equal to Long.MAX_VALUE are left out; those are
     * exactly the rows getTermStartCursorLoader and getTermEndCursorLoader select.
     */
    public static ObjectCursorLoader<Holiday> getHolidaysCursorLoader(Context context, boolean onlyNormal, String timetableId) {
        String where = "json= ? AND deleted= 'false'";
        if (onlyNormal)
            where = "hstart != 0 AND " +
                    "hend != 9223372036854775807 AND " +
                    "json= ? AND " +
                    "deleted= 'false'";

        return new ObjectCursorLoader<>(
                context,
                Holidays.CONTENT_URI,
                null,
                where,
                new String[]{timetableId},
                "hstart ASC, hend ASC, hname ASC",
                HolidayDb.class);
    }

    /**
     * Selects by ttactive 0 and the deleted flag only, so timetables are not limited to the active
     * timetable id; no selection arguments are bound.
     */
    public static ObjectCursorLoader<Timetable> getTimetablesCursorLoader(Context context) {
        return new ObjectCursorLoader<>(
                context,
                Timetables.CONTENT_URI,
                null,
                "ttactive= 0 AND deleted= 'false'",
                null,
                "ttname ASC",
                TimetableDb.class);
    }

    /**
     * Counts the timetable's non-deleted lessons by querying every column and reading the row
     * count.
     */
    public static int getLessonCount(Context context, String timetableId) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Lessons.CONTENT_URI,
                null,
                "json= ? AND deleted= 'false'",
                new String[]{timetableId},
                null);
        if (cursor != null) {
            int count = cursor.getCount();
            // The cursor is closed before returning since only its count is used; a null cursor
            // from the resolver counts as 0.
            cursor.close();
            return count;
        } else return 0;
    }

    /**
     * Uses equality rather than LIKE, so only lessons whose subject is exactly the given text are
     * returned.
     */
    public static ObjectCursor<Lesson> getLessonsMatching(Context context, String subject, String timetableId) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Lessons.CONTENT_URI,
                null,
                "lsubject= ? AND json= ? AND deleted= 'false'",
                new String[]{subject, timetableId},
                "lday ASC, lstart ASC, lend ASC");
        return new ObjectCursor<>(cursor, LessonDb.class);
    }

    /**
     * Unlike the day query, no lesson-number cap is applied. For currentTime 600, a lesson 540 to
     * 630 is kept because 630 > 600, one 480 to 570 is dropped, and one 1380 to 60 is kept because
     * its end 60 is not after its start.
     */
    public static ObjectCursor<Lesson> getCurrentFutureLessonsCursor(Context context, int currentWeek, int currentDay, int currentTime, String timetableId) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(
                Lessons.CONTENT_URI,
                null,
                // the Lessons of today
                "(lweek= 0 OR lweek= ?) AND " +
                        "lday= ? AND " +
                        // in the future -> end time > currentTime OR end time <= start time:
                        "(lend> ? OR lend <= lstart) " +
                        "AND json= ? AND " +
                        "deleted= 'false'",
                new String[]{Integer.toString(currentWeek), Integer.toString(currentDay), Integer.toString(currentTime), timetableId},
                "lday ASC, lstart ASC, lend ASC"
        );

        // The open cursor is owned by the returned ObjectCursor; nothing here closes it.
        return new ObjectCursor<>(cursor, LessonDb.class);
    }

    /**
     * Only tasks of the given subject that are not done are returned, so the sort reduces to date
     * ascending.
     */
    public static ObjectCursorLoader<Task> getTasksNumbersCursorLoader(Context context, String subject, String timetableId) {
        return new ObjectCursorLoader<>(
                context,
                Tasks.CONTENT_URI,
                null,
                "tsubject= ? AND " +
                        "tdone= 'false' AND " +
                        "json= ? AND " +
                        "deleted= 'false'",
                new String[]{subject, timetableId},
                "tdone ASC, CASE WHEN " +
                        "tdone='false' THEN " +
                        "tdate" +
                        " else -" +
                        "tdate END asc",
                TaskDb.class);
    }

    /**
     * Both date bounds are inclusive; fromDate 100 and untilDate 200 keep tasks dated 100 through
     * 200 in the given done state.
     */
    public static ObjectCursorLoader<Task> getTasksUntilDateCursorLoader(Context context, long fromDate, long untilDate, boolean done, String timetableId) {
        return new ObjectCursorLoader<>(
                context,
                Tasks.CONTENT_URI,
                null,
                "tdate>= ? AND " +
                        "tdate<= ? AND " +
                        "tdone= ? AND " +
                        "json= ? AND " +
                        "deleted= 'false'",
                new String[]{Long.toString(fromDate), Long.toString(untilDate), Boolean.toString(done), timetableId},
                "tdone ASC, CASE WHEN " +
                        "tdone='false' THEN " +
                        "tdate" +
                        " else -" +
                        "tdate END asc",
                TaskDb.class);
    }

    /**
     * Same range and done filter as the loader, narrowed to a single task type, run immediately on
     * the calling thread.
     */
    public static ObjectCursor<Task> getTasksUntilDateCursor(Context context, int type, long fromDate, long untilDate, boolean done, String timetableId) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(
                Tasks.CONTENT_URI,
            null,
                "tdate>= ? AND " +
                "tdate<= ? AND " +
                        "tdone= ? AND " +
                        "ttype= ? AND " +
                        "json= ? AND " +
                        "deleted= 'false'",
                new String[]{Long.toString(fromDate), Long.toString(untilDate), Boolean.toString(done), Integer.toString(type), timetableId},
                "tdone ASC, CASE WHEN " +
                        "tdone='false' THEN " +
                        "tdate" +
                        " else -" +
                        "tdate END asc"
        );
        return new ObjectCursor<>(cursor, TaskDb.class);
    }

    /**
     * The date is bound twice, once per comparison, so the query keeps holidays whose span hstart
     * to hend contains it, ends included.
     */
    public static ObjectCursorLoader<Holiday> getHolidaysForDateCursorLoader(Context context, long date, String timetableId) {
        String[] selectionArgs = new String[]{
                String.valueOf(date),
                String.valueOf(date),
                timetableId
        };
        return new ObjectCursorLoader<Holiday>(
                context,
                Holidays.CONTENT_URI,
                null,
                "hstart <= ? AND hend >= ? AND json= ? AND deleted= 'false'",
                selectionArgs,
                "hstart ASC, hend ASC, hname ASC",
                HolidayDb.class);
    }

    /**
     * Nothing excludes the hstart 0 or Long.MAX_VALUE rows here, so they are returned whenever the
     * date falls inside their span.
     */
    public static ObjectCursor<Holiday> getHolidaysForDateCursor(Context context, long date, String timetableId) {
        String[] selectionArgs = new String[]{
                String.valueOf(date),
                String.valueOf(date),
                timetableId
        };
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(
                Holidays.CONTENT_URI, 
                null,
            "hstart <= ? AND hend >= ? AND json= ? AND deleted= 'false'",
            selectionArgs,
            "hstart ASC, hend ASC, hname ASC"
        );
        return new ObjectCursor<>(cursor, HolidayDb.class);
    }

    /**
     * Only the start is tested, inclusively at both ends; a holiday that began before start but is
     * still running is not returned.
     */
    public static ObjectCursorLoader<Holiday> getHolidaysStartingInRangeCursorLoader(Context context, long start, long end, String timetableId) {
        String[] selectionArgs = new String[]{
                String.valueOf(start),
                String.valueOf(end),
                timetableId
        };
        return new ObjectCursorLoader<Holiday>(
                context,
                Holidays.CONTENT_URI,
                null,
                "hstart >= ? AND hstart <= ? AND json= ? AND deleted= 'false'",
                selectionArgs,
                "hstart ASC, hend ASC, hname ASC",
                HolidayDb.class);
    }

    /**
     * Selects the rows whose hstart is 0, the ones getHolidaysCursorLoader leaves out when
     * onlyNormal is set.
     */
    public static ObjectCursorLoader<Holiday> getTermStartCursorLoader(Context context, String timetableId) {
        String where = "hstart = 0 AND " +
                "json= ? AND " +
                "deleted= 'false'";

        return new ObjectCursorLoader<>(
                context,
                Holidays.CONTENT_URI,
                null,
                where,
                new String[]{timetableId},
                "hstart ASC, hend ASC, hname ASC",
                HolidayDb.class);
    }

    /**
     * 9223372036854775807 is Long.MAX_VALUE; rows ending there are the counterpart of the hstart 0
     * rows.
     */
    public static ObjectCursorLoader<Holiday> getTermEndCursorLoader(Context context, String timetableId) {
        String where = "hend = 9223372036854775807 AND " +
                "json= ? AND " +
                "deleted= 'false'";

        return new ObjectCursorLoader<>(
                context,
                Holidays.CONTENT_URI,
                null,
                where,
                new String[]{timetableId},
                "hstart ASC, hend ASC, hname ASC",
                HolidayDb.class);
    }

    /**
     * Reads the "current_timetable" preference, returning "default_timetable_id" when no value has
     * been stored; nothing is written.
     */
    @SuppressLint("ApplySharedPref")
    public static String getActiveTimetableId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("current_timetable", "default_timetable_id");
    }

}
