/*
 * Builds the schema on first open and upgrades older schemas, each inside a transaction that
 * commits only if no exception escapes. Table creation and the stepwise upgrade steps are
 * delegated to TimetableDatabaseLegacy.
 */
package com.dorderex.timetable.data;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import timber.log.Timber;

/**
 * Callback class for database creation
 */
final class TimetableDatabaseCallback extends SupportSQLiteOpenHelper.Callback {
    private final Context context;

    TimetableDatabaseCallback(Context context) {
        // Schema version 50; opening a file with a lower version triggers onUpgrade.
        super(50);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        Timber.w("Database creation");
        db.beginTransaction();
        try {
            TimetableDatabaseLegacy.createDatabase(db, context);
            Timber.w("Database creation successful");
            db.setTransactionSuccessful();
        } finally {
            // Without a preceding setTransactionSuccessful, endTransaction rolls every change
            // back.
            db.endTransaction();
            Timber.w("Database creation finished");
        }
    }

    @Override
    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.w("Database upgrade from %d to %d", oldVersion, newVersion);
        db.beginTransaction();
        try {
            // Versions up to 40 lose all data and get a fresh schema, versions 41 to 49 run the
            // stepwise legacy upgrade, and anything newer changes nothing here.
            if (oldVersion <= 40) {
                Timber.w("Database too old; Dropping all tables before running creation");
                TimetableDatabaseLegacy.dropAllTables(db);
                onCreate(db);
            } else if (oldVersion <= 49) {
                TimetableDatabaseLegacy.legacyUpgrade(db, oldVersion);
            }
            Timber.w("Database upgrade successful");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            Timber.w("Database upgrade finished");
        }
    }
}
