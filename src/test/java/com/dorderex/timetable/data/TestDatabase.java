package com.dorderex.timetable.data;

import java.lang.reflect.Field;

/**
 * The provider keeps its database in a static singleton, which outlives a Robolectric test (and
 * its data directory). Call {@link #reset()} before and after each test that goes through the
 * provider, so each test starts from a fresh timetable.db.
 */
public final class TestDatabase {
    private TestDatabase() {
    }

    public static void reset() throws Exception {
        Field field = TimetableDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        TimetableDatabase database = (TimetableDatabase) field.get(null);
        if (database != null) {
            database.helper.close();
        }
        field.set(null, null);
    }
}
