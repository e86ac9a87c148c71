/*
 * Converts the current row of a cursor into a model object.
 */
package com.dorderex.timetable.data;

import android.database.Cursor;

public interface ObjectCursorCreator<T> {
    T createFromCursor(Cursor cursor);
}
