package com.dorderex.timetable.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import com.dorderex.timetable.data.converter.TimetableDb;
import com.dorderex.timetable.data.model.Timetable;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import timber.log.Timber;

/**
 * All functions used for the old timetable database creation and updating and their
 * direct helpers are here.
 */
final class TimetableDatabaseLegacy {
    /**
     * Create the timetable database
     * @param db The database to change
     * @param context The application context
     */
    @SuppressLint("ApplySharedPref")
    static void createDatabase(SupportSQLiteDatabase db, Context context) {
        //Create lessons table
        String createLessons = "create table if not exists lessons ("
                + "_id integer primary key autoincrement, lsubject text not null, lcolor integer not null, "
                + "lweek integer not null, lday integer not null, llesson integer not null, labbreviation "
                + "text not null, lroom text not null, ltype text not null, lteacher text not null, "
                + "lstart integer not null, lend integer not null, json text not null, realid text not null, "
                + "state integer not null, deleted text not null, updated integer not null, swweek text "
                + "not null);";
        // Tables use "if not exists", so creation also works after dropAllTables and on a partly
        // created database.
        db.execSQL(createLessons);

        //Create tasks table
        String createTasks = "create table if not exists tasks ("
                + "_id integer primary key autoincrement, tname text not null, ttype integer not null, "
                + "tsubject text not null, tdate text not null, tdone text not null, tnotes text not null, "
                + "json text not null, realid text not null, state integer not null, deleted text not null, "
                + "updated integer not null, tcolor integer not null, tcustomtype text not null, "
                + "tdocumentids text, tdriveids text);";
        db.execSQL(createTasks);

        //Create holidays table
        String createHolidays = "create table if not exists holidays ("
                + "_id integer primary key autoincrement, hname text not null, hstart text not null, "
                + "hend text not null, json text not null, realid text not null, state integer not null, "
                + "deleted text not null, updated integer not null);";
        db.execSQL(createHolidays);

        //Create subjects table
        String createSubjects = "create table if not exists subjects ("
                + "_id integer primary key autoincrement, json text not null, lsubject text not null, "
                + "labbreviation text not null, lcolor integer not null);";
        db.execSQL(createSubjects);

        //Create timetables table
        String createTimetables = "create table if not exists timetable ("
                + "_id integer primary key autoincrement, timetable_id text not null, "
                + "state integer not null, deleted text not null, updated integer not null, "
                + "ttname text not null, ttactive integer not null);";
        db.execSQL(createTimetables);

        //Insert standard timetable
        Timetable timetable = new Timetable(0L,
                UUID.randomUUID().toString(),
                ProviderCompat.providerCompat(context).defaultTimetable(context));

        // ttactive, state, updated and deleted are declared not null. They are filled here so the
        // insert satisfies the schema. deleted is stored as the text "false".
        ContentValues values = TimetableDb.toValues(timetable);
        values.put("ttactive", 0);
        values.put("state", 2);
        values.put("updated", 0);
        values.put("deleted", Boolean.toString(false));

        // The returned row id is not used.
        db.insert("timetable", SQLiteDatabase.CONFLICT_NONE, values);

        // The active timetable is set from the model's id, not from the row id the insert
        // returned.
        TimetableProviderCUD.setActiveTimetable(context, timetable.getId());
    }

    /**
     * Drops all current data
     * @param db The database to change
     */
    static void dropAllTables(SupportSQLiteDatabase db) {
        //Drop tables
        db.execSQL("DROP TABLE IF EXISTS timetable");
        db.execSQL("DROP TABLE IF EXISTS subjects");
        db.execSQL("DROP TABLE IF EXISTS lessons");
        db.execSQL("DROP TABLE IF EXISTS tasks");
        db.execSQL("DROP TABLE IF EXISTS holidays");

        // Logs anything that is still present after the drops. The drops themselves are not
        // affected.
        reportUnknownTables(db);
    }

    private static void reportUnknownTables(SupportSQLiteDatabase db) {
        try {
            // sqlite_master also lists indexes, views and triggers. All of them are reported; only
            // the two internal tables are skipped. Errors are only logged, so the upgrade
            // continues.
            Cursor cursor = db.query("SELECT name, type FROM sqlite_master");
            // Positions the cursor before the first row, so the first moveToNext lands on row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                final String tableName = cursor.getString(0);
                final String type = cursor.getString(1);
                if ("table".equalsIgnoreCase(type)) {
                    // internal tables are expected and not reported
                    if ("android_metadata".equals(tableName) || "sqlite_sequence".equals(tableName)) {
                        continue;
                    }
                }
                Timber.e(new IllegalStateException("Unknown '" + type + "' named '" + tableName + "'"));
            }
            cursor.close();
        } catch (Throwable th) {
            Timber.e(th);
        }
    }

    /**
     * Update the database with the required changes from all versions
     * @param db The database to change
     */
    static void legacyUpgrade(SupportSQLiteDatabase db, int oldVersion) {
        // The checks are cumulative, not else-if, so each step runs in order for every older
        // version. From 41, all four steps run; from 43, only the UTC conversion and tryFixUpdate
        // run.
        if (oldVersion <= 41) {
            //Add a drive id column
            addDriveIdsColumn(db);
        }

        if (oldVersion <= 42) {
            //Remove duplicate timetables
            deleteDuplicateTimetables(db);
        }

        if (oldVersion <= 43) {
            //Convert the date time for tasks and holidays to UTC
            convertAllTaskDatesToUtc(db);
            convertAllHolidayDatesToUtc(db);
        }

        if (oldVersion <= 49) {
            tryFixUpdate(db, oldVersion);
        }
    }

    /**
     * Adds the drive ids column to the tasks table
     * @param db The database to change
     */
    private static void addDriveIdsColumn(SupportSQLiteDatabase db) {
        // Existing rows get NULL in the new column, since it has no default.
        String alterTasks = "ALTER TABLE tasks ADD tdriveids text";
        db.execSQL(alterTasks);
    }

    /**
     * Removes all duplicate timetables by timetable id
     * @param db The database to change
     */
    private static void deleteDuplicateTimetables(SupportSQLiteDatabase db) {
        //Get all timetable ids
        Cursor timetables = db.query("SELECT timetable_id FROM timetable");
        // The outer cursor sees repeated ids too. By the time a repeat is reached, its extra rows
        // are already deleted, so its query finds only one row.
        timetables.moveToPosition(-1);

        //Go through them all
        while (timetables.moveToNext()) {
            String timetableId = timetables.getString(0);
            Cursor cursor = db.query(SupportSQLiteQueryBuilder.builder("timetable")
                    .columns(new String[]{"_id"})
                    .selection("timetable_id = ?", new Object[]{timetableId})
                    .create());

            //If we have more than one timetable delete all except the first
            if (cursor.moveToPosition(1)) {
                do {
                    long id = cursor.getLong(0);
                    db.delete("timetable", "_id = ?", new String[]{Long.toString(id)});
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        timetables.close();
    }

    /**
     * Converts all task dates to utc
     * @param db The database to change
     */
    private static void convertAllTaskDatesToUtc(SupportSQLiteDatabase db) {
        // This calendar uses the device's default time zone. The local calendar day of each stored
        // time decides the UTC midnight written back.
        Calendar calendar = Calendar.getInstance();
        final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        //Get all tasks to convert
        Cursor cursor = db.query("SELECT realid, tdate FROM tasks");
        cursor.moveToPosition(-1);

        //Convert all the tasks
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            long date = convertDateToUtc(calendar, utc, cursor.getLong(1));

            ContentValues values = new ContentValues();
            values.put("tdate", date);
            db.update("tasks", SQLiteDatabase.CONFLICT_NONE, values, "realid = ?", new String[]{id});
        }
        cursor.close();
    }

    /**
     * Converts all the holiday dates to utc
     * @param db The database to change
     */
    private static void convertAllHolidayDatesToUtc(SupportSQLiteDatabase db) {
        Calendar calendar = Calendar.getInstance();
        final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        //Get all holidays to convert
        Cursor cursor = db.query("SELECT realid, hstart, hend FROM holidays");
        cursor.moveToPosition(-1);

        //Convert all holidays
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            long start = cursor.getLong(1);
            long end = cursor.getLong(2);

            // A start of 0 and an end of Long.MAX_VALUE are written back unchanged rather than
            // moved to a day boundary.
            if (start != 0) {
                start = convertDateToUtc(calendar, utc, start);
            }

            if (end != Long.MAX_VALUE) {
                end = convertDateToUtc(calendar, utc, end);
            }

            ContentValues values = new ContentValues();
            values.put("hstart", start);
            values.put("hend", end);
            db.update("holidays", SQLiteDatabase.CONFLICT_NONE, values, "realid = ?", new String[]{id});
        }
        cursor.close();
    }

    /**
     * Converts a date into utc
     * @param cal The calendar to change
     * @param utc Utc time zone uses as target
     * @param date The date to convert
     * @return The updated date
     */
    private static long convertDateToUtc(Calendar cal, Calendar utc, long date) {
        //Get the local hour of the date
        cal.setTimeInMillis(date);
        // The time is first moved onto a local day boundary, so that only the calendar day below
        // matters.
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        //Shift the local time to a day boundary
        if (hour != 0) {
            if (hour > 12) {
                cal.add(Calendar.HOUR, 24 - hour);
            } else {
                cal.add(Calendar.HOUR, hour * -1);
            }
        }
        // Only year, month and day of the local time carry over. The result is 00:00:00 UTC of
        // that day. The millisecond is cleared separately because this set call leaves it
        // untouched.
        utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        utc.set(Calendar.MILLISECOND, 0);

        //Return the utc start of that day
        return utc.getTimeInMillis();
    }

    /**
     * For upgrades from version 46 this drops the new tables, views and triggers and
     * restores the backup tables, as long as the backup and user tables still exist
     * @param db The database to change
     */
    private static void tryFixUpdate(SupportSQLiteDatabase db, int oldVersion) {
        //If we are coming from version 46 drop everything and rename the backup tables
        if (oldVersion == 46) {

            //Test if the backup and user tables still exist, if they don't return
            try {
                // The rows are never read. The query only proves that the table exists; a missing
                // table throws and ends the fix with no changes.
                Cursor cursor = db.query("SELECT * FROM old_timetables");
                if (cursor != null) {
                    cursor.close();
                }
                cursor = db.query("SELECT * FROM user");
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable th) {
                return;
            }

            //Drop any old tables and views
            db.execSQL("DROP TABLE IF EXISTS user");
            db.execSQL("DROP TABLE IF EXISTS timetable");
            db.execSQL("DROP TABLE IF EXISTS subject");
            db.execSQL("DROP TABLE IF EXISTS lesson");
            db.execSQL("DROP TABLE IF EXISTS task");
            db.execSQL("DROP TABLE IF EXISTS holiday");
            db.execSQL("DROP VIEW IF EXISTS subject");
            db.execSQL("DROP VIEW IF EXISTS lesson");
            db.execSQL("DROP VIEW IF EXISTS task");
            db.execSQL("DROP VIEW IF EXISTS holiday");
            db.execSQL("DROP TRIGGER IF EXISTS user_id_changes");
            db.execSQL("DROP TRIGGER IF EXISTS timetable_id_changes");
            db.execSQL("DROP TRIGGER IF EXISTS subject_timetable_id_changes");
            db.execSQL("DROP TRIGGER IF EXISTS subject_id_changes");
            db.execSQL("DROP TRIGGER IF EXISTS lesson_timetable_id_changes");
            db.execSQL("DROP TRIGGER IF EXISTS lesson_id_changes");
            db.execSQL("DROP TRIGGER IF EXISTS task_timetable_id_changes");
            db.execSQL("DROP TRIGGER IF EXISTS task_id_changes");
            db.execSQL("DROP TRIGGER IF EXISTS holiday_timetable_id_changes");
            db.execSQL("DROP TRIGGER IF EXISTS holiday_id_changes");

            //Rename tables
            db.execSQL("ALTER TABLE old_timetables RENAME TO timetable");
            db.execSQL("ALTER TABLE old_subjects RENAME TO subjects");
            db.execSQL("ALTER TABLE old_lessons RENAME TO lessons");
            db.execSQL("ALTER TABLE old_tasks RENAME TO tasks");
            db.execSQL("ALTER TABLE old_holidays RENAME TO holidays");
        }
    }
}
