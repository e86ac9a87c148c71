package com.dorderex.timetable.data;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

/**
 * Database helper for lazy creation of the timetable database
 */
class TimetableDatabase {
    /**
     * Created on first use with double-checked locking, and shared by all callers afterwards.
     */
    private static TimetableDatabase database;

    final SupportSQLiteOpenHelper helper;

    private TimetableDatabase(Context context) {
        SupportSQLiteOpenHelper.Callback callback = new TimetableDatabaseCallback(context);
        SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(context)
                .name("timetable.db")
                .callback(callback)
                .build();
        // Creating the helper does not open the file. The callback runs on the first database
        // access.
        helper = new FrameworkSQLiteOpenHelperFactory().create(config);
    }

    /**
     * Returns the database singleton
     * @param context A context, its application context is used
     * @return The singleton
     */
    static TimetableDatabase getDatabase(Context context) {
        if (database == null) {
            synchronized (TimetableDatabase.class) {
                if (database == null) {
                    // The application context is used, so the singleton never holds an activity.
                    database = new TimetableDatabase(context.getApplicationContext());
                }
            }
        }
        return database;
    }
}
