/*
 * Static migration steps that rewrite rows of the lessons, tasks, holidays and subjects tables,
 * each reading rows through a cursor and updating them one by one. Several steps OR state with 1
 * and stamp updated with the current time, marking rows as changed while keeping other state bits,
 * whereas updateForNewServer sets state to exactly 2 on every lesson, task and holiday. Some steps
 * read lesson times and the week cycle from default shared preferences, and updateLessonTimes also
 * writes those times back. Steps that match rows by realid expect it to hold a distinct value per
 * row, which updateJsonModel provides by giving every lesson and task a random UUID.
 */
package com.dorderex.timetable.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.dorderex.timetable.R;

import java.util.UUID;

class TimetableDbUpdates {

    /**
     * Recomputes each lesson's times from its slot number llesson: slot n reads the preference key
     * and default at index n-1, and the end is start plus lessonlength minutes (default 60). E.g.
     * slot 3 stored as 600 gives lstart 600 and lend 660. llesson must lie between 1 and the array
     * length or the array access throws.
     */
    static void updateValues(SQLiteDatabase database, Context context) {
        int duration = Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("lessonlength", "60"));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Cursor cursor = database.query("lessons", new String[]{
                        "_id",
                        "llesson"
                }, null, null, null, null, null
        );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            int lessonpos = cursor.getInt(cursor.getColumnIndex("llesson"));
            int start = pref.getInt(PreferenceUtil.PREF_LESSON_KEYS[lessonpos - 1], PreferenceUtil.DEF_LESSON_VAL[lessonpos - 1]);
            int end = start + duration;
            ContentValues newValues = new ContentValues();
            newValues.put("lstart", start);
            newValues.put("lend", end);
            database.update("lessons", newValues, "_id='" + id + "'", null);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Every lesson and task gets a new random UUID in realid, so running this again replaces all
     * existing ids; both change notifications follow the updates.
     */
    static void updateJsonModel(SQLiteDatabase database, Context context) {
        Cursor cursor = database.query("lessons", new String[]{
                        "_id"
                }, null, null, null, null, null
        );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            ContentValues newValues = new ContentValues();
            newValues.put("realid", UUID.randomUUID().toString());
            database.update("lessons", newValues, "_id='" + id + "'", null);
            cursor.moveToNext();
        }
        cursor.close();
        cursor = database.query("tasks", new String[]{"_id"}, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            ContentValues newValues = new ContentValues();
            newValues.put("realid", UUID.randomUUID().toString());
            database.update("tasks", newValues, "_id='" + id + "'", null);
            cursor.moveToNext();
        }
        cursor.close();
        TimetableProviderCUD.notifyLessonUpdate(context, true);
        TimetableProviderCUD.notifyTaskUpdate(context, true);
    }

    /**
     * With a two-week cycle each lesson's week is shifted up by one (0 becomes 1); otherwise every
     * lesson is set to week 0.
     */
    static void updateWeeks(SQLiteDatabase database, Context context) {
        int newWeek = 0;
        // get week cycle from prefs and set the week of every lesson
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean twoWeekCycle = pref.getBoolean("twoweekcycle", false);
        String where = "realid= ?";
        String[] whereArgs = new String[1];
        Cursor cursor = database.query("lessons", new String[]{
                        "realid",
                        "state",
                        "lweek"
                }, null, null, null, null, null
        );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndex("realid"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            int oldWeek = cursor.getInt(cursor.getColumnIndex("lweek"));
            if (twoWeekCycle) {
                newWeek = oldWeek + 1;
            } else {
                newWeek = 0;
            }
            // Setting bit 0 keeps the other bits: state 2 becomes 3 and state 1 stays 1.
            state = state | 1;
            ContentValues newValues = new ContentValues();
            newValues.put("state", state);
            newValues.put("lweek", newWeek);
            newValues.put("updated", System.currentTimeMillis());
            whereArgs[0] = id;
            database.update("lessons", newValues, where, whereArgs);
            cursor.moveToNext();
        }
        cursor.close();
        TimetableProviderCUD.notifyLessonUpdate(context, true);
    }

    /**
     * Overwrites state with exactly 2 on every row of all three tables, discarding earlier bits,
     * and stamps updated; unlike the steps above it sends no change notification.
     */
    static void updateForNewServer(SQLiteDatabase database) {
        Cursor cursor = database.query("lessons", new String[]{"realid"}, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndex("realid"));
            ContentValues newValues = new ContentValues();
            newValues.put("state", 2);
            newValues.put("updated", System.currentTimeMillis());
            String where = "realid=?";
            String[] args = {id};
            database.update("lessons", newValues, where, args);
            cursor.moveToNext();
        }
        cursor.close();
        cursor = database.query("tasks", new String[]{"realid"}, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndex("realid"));
            ContentValues newValues = new ContentValues();
            newValues.put("state", 2);
            newValues.put("updated", System.currentTimeMillis());
            String where = "realid=?";
            String[] args = {id};
            database.update("tasks", newValues, where, args);
            cursor.moveToNext();
        }
        cursor.close();
        cursor = database.query("holidays", new String[]{"realid"}, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndex("realid"));
            ContentValues newValues = new ContentValues();
            newValues.put("state", 2);
            newValues.put("updated", System.currentTimeMillis());
            String where = "realid=?";
            String[] args = {id};
            database.update("holidays", newValues, where, args);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Builds the subjects table from lessons: each lesson updates the subject row with the same
     * name or inserts one, so the last lesson read for a name decides that subject's abbreviation
     * and color.
     */
    static void updateSubjects(SQLiteDatabase database) {
        Cursor lessonCursor = database.query("lessons", null, null, null, null, null, null);
        lessonCursor.moveToFirst();
        while (!lessonCursor.isAfterLast()) {
            String subject = lessonCursor.getString(lessonCursor.getColumnIndex("lsubject"));
            String abbreviation = lessonCursor.getString(lessonCursor.getColumnIndex("labbreviation"));
            int color = lessonCursor.getInt(lessonCursor.getColumnIndex("lcolor"));
            ContentValues values = new ContentValues();
            values.put("lsubject", subject);
            values.put("labbreviation", abbreviation);
            values.put("lcolor", color);
            String where = "lsubject=?";
            if (database.update("subjects", values, where, new String[]{subject}) == 0) {
                database.insert("subjects", null, values);
            }
            lessonCursor.moveToNext();
        }
        lessonCursor.close();
        // Each task then takes the color of the first subject row matching its subject name, or 0
        // when none matches, and is marked changed.
        Cursor taskCursor = database.query("tasks", null, null, null, null, null, null);
        taskCursor.moveToFirst();
        while (!taskCursor.isAfterLast()) {
            String id = taskCursor.getString(taskCursor.getColumnIndex("realid"));
            String subjectName = taskCursor.getString(taskCursor.getColumnIndex("tsubject"));
            int state = taskCursor.getInt(taskCursor.getColumnIndex("state"));
            String where = "lsubject=?";
            Cursor subjectCursor = database.query("subjects", new String[]{"lcolor"}, where, new String[]{subjectName}, null, null, null);
            int color = 0;
            if (subjectCursor.getCount() > 0) {
                subjectCursor.moveToFirst();
                color = subjectCursor.getInt(subjectCursor.getColumnIndex("lcolor"));
            }
            subjectCursor.close();
            ContentValues values = new ContentValues();
            values.put("tcolor", color);
            state = state | 1;
            values.put("state", state);
            values.put("updated", System.currentTimeMillis());
            database.update("tasks", values, "realid=?", new String[]{id});
            taskCursor.moveToNext();
        }
        taskCursor.close();
    }

    /**
     * Maps the four old task types onto two: homework 0 to 0, test 1 and exam 2 both to 1, other 3
     * and any unknown value to 0. The old meaning survives as a label in tcustomtype, taken from
     * string resources in the locale active during the migration.
     */
    static void updateToNewTaskTypes(Context context, SQLiteDatabase database) {
        Cursor cursor = database.query("tasks", null, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndex("realid"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            int type = cursor.getInt(cursor.getColumnIndex("ttype"));
            int newType;
            String name;
            switch (type) {
                case 0:
                    newType = 0;
                    name = context.getString(R.string.task_type_homework);
                    break;
                case 1:
                    newType = 1;
                    name = context.getString(R.string.task_type_test);
                    break;
                case 2:
                    newType = 1;
                    name = context.getString(R.string.task_type_exam);
                    break;
                case 3:
                default:
                    newType = 0;
                    name = context.getString(R.string.task_type_other);
                    break;
            }
            ContentValues values = new ContentValues();
            values.put("ttype", newType);
            values.put("tcustomtype", name);
            state = state | 1;
            values.put("state", state);
            values.put("updated", System.currentTimeMillis());
            database.update("tasks", values, "realid=?", new String[]{id});
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Reduces the 20 stored slot start times and every lesson's lstart and lend modulo 1440, the
     * minutes in a day, so 1500 becomes 60. Both preference arrays must have at least 20 entries.
     * A lesson from 1400 to 1460 ends up ending at 20, before its start.
     */
    static void updateLessonTimes(Context context, SQLiteDatabase database) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        for (int i = 0; i < 20; i++) {
            int lessonTime = pref.getInt(PreferenceUtil.PREF_LESSON_KEYS[i], PreferenceUtil.DEF_LESSON_VAL[i]);
            editor.putInt(PreferenceUtil.PREF_LESSON_KEYS[i], lessonTime % (24 * 60));
        }
        // commit writes the preferences synchronously before the lessons table is rewritten.
        editor.commit();
        Cursor cursor = database.query("lessons", null, null, null, null, null, null);
        String[] whereArgs = new String[1];
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("realid"));

                int start = cursor.getInt(cursor.getColumnIndex("lstart"));
                int end = cursor.getInt(cursor.getColumnIndex("lend"));
                int state = cursor.getInt(cursor.getColumnIndex("state"));

                ContentValues values = new ContentValues();
                values.put("lstart", start % (24 * 60));
                values.put("lend", end % (24 * 60));
                state = state | 1;
                values.put("state", state);
                values.put("updated", System.currentTimeMillis());
                whereArgs[0] = id;
                database.update("lessons", values, "realid= ?", whereArgs);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

}
