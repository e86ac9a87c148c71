/*
 * Converts between subject rows and Subject objects; unlike the other converters here, toValues
 * writes only the timetable id, subject name, abbreviation and color, with no realid, state,
 * deleted or updated columns.
 */
package com.dorderex.timetable.data.converter;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Keep;

import com.dorderex.timetable.data.model.Subject;

/**
 * Converts a {@link Subject} to a {@link android.content.ContentValues}
 * and {@link android.database.Cursor} to a {@link Subject}
 */
public class SubjectDb {

    @Keep
    public static Subject createFromCursor(Cursor cursor) {
        return new Subject(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("json")),
                cursor.getString(cursor.getColumnIndex("lsubject")),
                cursor.getString(cursor.getColumnIndex("labbreviation")),
                cursor.getInt(cursor.getColumnIndex("lcolor")));
    }

    /**
     * No id column is put, so these values do not identify a row by themselves.
     */
    public static ContentValues toValues(Subject subject) {
        ContentValues values = new ContentValues();
        values.put("json", subject.getTimetableId());
        values.put("lsubject", subject.getSubject());
        values.put("labbreviation", subject.getAbbreviation());
        values.put("lcolor", subject.getColor());
        return values;
    }
}
