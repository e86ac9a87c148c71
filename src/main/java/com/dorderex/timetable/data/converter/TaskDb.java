/*
 * Converts between task rows and Task objects. Booleans are stored as text: toValues writes tdone
 * with Boolean.toString and createFromCursor reads it back with Boolean.valueOf, so both methods
 * must keep that same format.
 */
package com.dorderex.timetable.data.converter;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Keep;

import com.dorderex.timetable.data.model.Task;

/**
 * Converts a {@link Task} to a {@link android.content.ContentValues}
 * and {@link android.database.Cursor} to a {@link Task}
 */
public class TaskDb {

    @Keep
    public static Task createFromCursor(Cursor cursor) {
        // Boolean.valueOf returns true only for the text true in any letter case, so a stored
        // "false", a null or any other text all read as not done.
        return new Task(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("realid")),
                cursor.getString(cursor.getColumnIndex("json")),
                cursor.getInt(cursor.getColumnIndex("ttype")),
                cursor.getString(cursor.getColumnIndex("tname")),
                cursor.getLong(cursor.getColumnIndex("tdate")),
                Boolean.valueOf(cursor.getString(
                        cursor.getColumnIndex("tdone"))),
                cursor.getString(cursor.getColumnIndex("tsubject")),
                cursor.getInt(cursor.getColumnIndex("tcolor")),
                cursor.getString(cursor.getColumnIndex("tcustomtype")),
                cursor.getString(cursor.getColumnIndex("tnotes")));
    }

    public static ContentValues toValues(Task task) {
        ContentValues values = new ContentValues();
        values.put("realid", task.getId());
        values.put("tsubject", task.getSubject());
        values.put("tname", task.getName());
        values.put("ttype", task.getType());
        values.put("tnotes", task.getNotes());
        values.put("tdate", task.getDate());
        values.put("tdone", Boolean.toString(task.getDone()));
        values.put("json", task.getTimetableId());
        values.put("tcolor", task.getColor());
        values.put("tcustomtype", task.getCustomType());
        // tdocumentids and tdriveids are set to NULL on every write, so an update with these
        // values empties both columns.
        values.putNull("tdocumentids");
        values.putNull("tdriveids");
        values.put("state", 0);
        values.put("deleted", "false");
        values.put("updated", 0);
        return values;
    }
}
