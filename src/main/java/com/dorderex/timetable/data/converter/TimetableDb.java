/*
 * Converts between timetable rows and Timetable objects, reading the row id, the timetable_id text
 * and the name, and writing them back together with fixed status columns.
 */
package com.dorderex.timetable.data.converter;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Keep;

import com.dorderex.timetable.data.model.Timetable;

/**
 * Converts a {@link Timetable} to a {@link android.content.ContentValues}
 * and {@link android.database.Cursor} to a {@link Timetable}
 */
public class TimetableDb {

    @Keep
    public static Timetable createFromCursor(Cursor cursor) {
        return new Timetable(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("timetable_id")),
                cursor.getString(cursor.getColumnIndex("ttname")));
    }

    public static ContentValues toValues(Timetable timetable) {
        ContentValues timetableData = new ContentValues();
        timetableData.put("timetable_id", timetable.getId());
        timetableData.put("ttname", timetable.getName());
        // ttactive is always written as 0, so saving a timetable through these values leaves that
        // column at 0.
        timetableData.put("ttactive", 0);
        timetableData.put("state", 0);
        timetableData.put("deleted", "false");
        timetableData.put("updated", 0);
        return timetableData;
    }
}
