/*
 * Converts between lesson rows and Lesson objects. createFromCursor hands columns to the Lesson
 * constructor by position, while toValues writes each field back under the same column names, so
 * adding a column means changing both methods and the constructor call.
 */
package com.dorderex.timetable.data.converter;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Keep;

import com.dorderex.timetable.data.model.Lesson;

/**
 * Converts a {@link Lesson} to a {@link android.content.ContentValues}
 * and {@link android.database.Cursor} to a {@link Lesson}
 */
public class LessonDb {

    /**
     * Values are passed in constructor order: id, realid, json, subject, abbreviation, color,
     * week, day, lesson, start, end, room, type, teacher; swapping two int columns such as lweek
     * and lday would still compile but would mix up the values.
     */
    @Keep
    public static Lesson createFromCursor(Cursor cursor) {
        return new Lesson(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("realid")),
                cursor.getString(cursor.getColumnIndex("json")),
                cursor.getString(cursor.getColumnIndex("lsubject")),
                cursor.getString(cursor.getColumnIndex("labbreviation")),
                cursor.getInt(cursor.getColumnIndex("lcolor")),
                cursor.getInt(cursor.getColumnIndex("lweek")),
                cursor.getInt(cursor.getColumnIndex("lday")),
                cursor.getInt(cursor.getColumnIndex("llesson")),
                cursor.getInt(cursor.getColumnIndex("lstart")),
                cursor.getInt(cursor.getColumnIndex("lend")),
                cursor.getString(cursor.getColumnIndex("lroom")),
                cursor.getString(cursor.getColumnIndex("ltype")),
                cursor.getString(cursor.getColumnIndex("lteacher")));
    }

    public static ContentValues toValues(Lesson lesson) {
        ContentValues lessonData = new ContentValues();
        lessonData.put("realid", lesson.getId());
        lessonData.put("lweek", lesson.getWeek());
        lessonData.put("lday", lesson.getDay());
        lessonData.put("llesson", lesson.getLesson());
        lessonData.put("lsubject", lesson.getSubject());
        lessonData.put("labbreviation", lesson.getAbbreviation());
        lessonData.put("ltype", lesson.getType());
        lessonData.put("lteacher", lesson.getTeacher());
        lessonData.put("lroom", lesson.getRoom());
        lessonData.put("lcolor", lesson.getColor());
        lessonData.put("lstart", lesson.getStart());
        lessonData.put("lend", lesson.getEnd());
        lessonData.put("json", lesson.getTimetableId());
        lessonData.put("swweek", "");
        // Every write sets state and updated to 0 and deleted to the text false, whatever the
        // Lesson holds, so these values always describe a row that is not deleted.
        lessonData.put("state", 0);
        lessonData.put("deleted", "false");
        lessonData.put("updated", 0);
        return lessonData;
    }
}
