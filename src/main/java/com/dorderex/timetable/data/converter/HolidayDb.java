/*
 * Maps holiday rows to Holiday objects and back: createFromCursor reads one row by column name,
 * and toValues builds the columns for an insert or update, pairing the object's id with realid and
 * its timetable id with json.
 */
package com.dorderex.timetable.data.converter;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Keep;

import com.dorderex.timetable.data.model.Holiday;

/**
 * Converts a {@link Holiday} to a {@link android.content.ContentValues}
 * and {@link android.database.Cursor} to a {@link Holiday}
 */
public class HolidayDb {

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor onto a
     * row first; the database _id is passed as the first constructor argument.
     */
    @Keep
    public static Holiday createFromCursor(Cursor cursor) {
        return new Holiday(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("realid")),
                cursor.getString(cursor.getColumnIndex("json")),
                cursor.getString(cursor.getColumnIndex("hname")),
                cursor.getLong(cursor.getColumnIndex("hstart")),
                cursor.getLong(cursor.getColumnIndex("hend")));
    }

    public static ContentValues toValues(Holiday holiday) {
        ContentValues holidayData = new ContentValues();
        holidayData.put("realid", holiday.getId());
        holidayData.put("json", holiday.getTimetableId());
        holidayData.put("hname", holiday.getName());
        holidayData.put("hstart", holiday.getStart());
        holidayData.put("hend", holiday.getEnd());
        holidayData.put("state", 0);
        holidayData.put("deleted", "false");
        holidayData.put("updated", 0);
        return holidayData;
    }
}
