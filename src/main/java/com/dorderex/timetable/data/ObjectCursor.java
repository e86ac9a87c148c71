/*
 * Wraps a cursor so that its current row can become a model. The converter's static
 * createFromCursor(Cursor) is looked up once and then called through reflection. getModel reads
 * whatever row the cursor is on, so callers move the cursor first.
 */
package com.dorderex.timetable.data;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A cursor whose current row can be read as a model, built by the converter's static
 * createFromCursor(Cursor).
 */
public class ObjectCursor<T> extends CursorWrapper {

    private final Method mCreator;

    public ObjectCursor(Cursor cursor, Class<?> converter) {
        super(cursor);
        try {
            // The lookup happens at construction, so a converter without this method fails at once
            // with IllegalArgumentException rather than on the first read.
            mCreator = converter.getMethod("createFromCursor", Cursor.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(converter + " has no createFromCursor(Cursor)", e);
        }
    }

    @SuppressWarnings("unchecked")
    public T getModel() {
        try {
            // The receiver is null because the method is static, and this wrapper is passed so the
            // converter reads the current row.
            return (T) mCreator.invoke(null, this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Rethrows the converter's own exception rather than the reflection wrapper around it.
            throw new IllegalStateException(e.getCause());
        }
    }
}
