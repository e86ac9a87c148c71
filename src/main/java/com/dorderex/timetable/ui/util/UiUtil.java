/*
 * Static helpers that build Lesson, Task and Holiday objects, open their edit screens for a
 * result, and carry them through Bundles and Intents. Bundles hold the models as Parcelables, but
 * itemIntent stores a Lesson or Task as marshalled bytes under the same key, so getLesson and
 * getTask accept either form. The delete helpers copy the list, delete on a background thread and
 * report to MainActivity right away, so their Activity must be a MainActivity. Night-mode and
 * status-bar helpers sit alongside.
 */
package com.dorderex.timetable.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.HolidayEditActivity;
import com.dorderex.timetable.ui.LessonEditActivity;
import com.dorderex.timetable.ui.MainActivity;
import com.dorderex.timetable.ui.TaskEditActivity;
import com.dorderex.timetable.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UiUtil {
    /**
     * Opens the editor for a new lesson with week 0, day 1 and period 1, passing through the
     * overloads below.
     */
    public static void createLesson(Activity a, String timetableId) {
        createLesson(a, timetableId, 0, 1);
    }

    public static void createLesson(Activity a, String timetableId, int week, int day) {
        createLesson(a, timetableId, week, day, 1);
    }

    public static void createLesson(Activity a, String timetableId, int week, int day, int period) {
        // A week above 4 falls back to 0, and a period of 0 or less becomes 1. The period must not
        // exceed the length of PREF_LESSON_KEYS, or the index lookup below throws.
        if (week > 4) week = 0;
        if (period <= 0) period = 1;
        final int index = period - 1;

        // The start time is the stored value for this period, or DEF_LESSON_VAL at the same index.
        // The end adds "lessonlength", kept as a string and parsed, so a non-numeric value throws
        // NumberFormatException. Example: period 3 reads index 2; a stored 600 with "45" gives an
        // end of 645.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
        int startTime = sp.getInt(PreferenceUtil.PREF_LESSON_KEYS[index],
                PreferenceUtil.DEF_LESSON_VAL[index]);
        int endTime = startTime +
                Integer.parseInt(sp.getString("lessonlength", "60"));

        // The lesson gets id 0, blank text fields and the blue1 color, and goes straight to the
        // editor; nothing is saved here.
        Lesson lesson = new Lesson(0, null, timetableId, "", "",
                ContextCompat.getColor(a, R.color.blue1), week, day, period, startTime, endTime, "", "", "");
        editLesson(a, lesson);
    }

    public static void editLesson(Activity a, Lesson lesson) {
        final Bundle b = new Bundle();
        putLesson(b, lesson);
        // The result comes back to this Activity's onActivityResult under request code 12032.
        a.startActivityForResult(new Intent(a, LessonEditActivity.class).putExtras(b), 12032);
    }

    public static void putLesson(Bundle b, Lesson lesson) {
        b.putParcelable("lessonobject", lesson);
    }

    /**
     * Returns null when the key is absent. A Lesson comes from putLesson; a byte array comes from
     * itemIntent and is rebuilt through Lesson.CREATOR; any other type throws ClassCastException.
     */
    public static Lesson getLesson(Bundle b) {
        Object o = b.get("lessonobject");
        if (o == null) {
            return null;
        } else if (o instanceof Lesson) {
            return (Lesson) o;
        } else {
            Parcel parcel = unmarshall((byte[]) o);
            Lesson lesson = Lesson.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return lesson;
        }
    }

    /**
     * Copying the list gives the thread and MainActivity a snapshot that later changes to the
     * caller's list do not touch. itemDeleted runs at once without waiting for the thread, so the
     * rows may still exist when it is called, and the cast throws if the Activity is not a
     * MainActivity.
     */
    public static void deleteLesson(final Activity a, List<Lesson> lessons) {
        ArrayList<Lesson> deleted = new ArrayList<>(lessons);

        new Thread(() -> {
            for (Lesson lesson : deleted) TimetableProviderCUD.deleteLesson(a, lesson);
        }).start();

        ((MainActivity) a).itemDeleted(39432, deleted, 1);
    }

    public static void createTask(Activity a, String timetableId) {
        createTask(a, timetableId, 0);
    }

    public static void createTask(Activity a, String timetableId, int type) {
        createTask(a, timetableId, type, "", 0);
    }

    public static void createTask(Activity a, String timetableId, String subject, int color) {
        createTask(a, timetableId, 0, subject, color);
    }

    /**
     * The due date is the current local date at 00:00:00.000, written into a UTC calendar.
     * Example: at 14:35 local time the task gets that same date at midnight UTC.
     */
    public static void createTask(Activity a, String timetableId, int type, String subject, int color) {
        Calendar cal = TimeUtil.getUTCCalendar();
        TimeUtil.setCalToTime(cal, 0);

        editTask(a, new Task(0, null, timetableId, type, "",
            cal.getTimeInMillis(), false, subject, color, "", ""));
    }

    public static void editTask(Activity a, Task task) {
        Bundle b = new Bundle();
        putTask(b, task);
        a.startActivityForResult(new Intent(a, TaskEditActivity.class).putExtras(b),
                21212);
    }

    public static void putTask(Bundle b, Task task) {
        b.putParcelable("taskobject", task);
    }

    public static Task getTask(Bundle b) {
        Object o = b.get("taskobject");
        if (o == null) {
            return null;
        } else if (o instanceof Task) {
            return (Task) o;
        } else {
            Parcel parcel = unmarshall((byte[]) o);
            Task task = Task.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return task;
        }
    }

    /**
     * Same copy, background delete and immediate itemDeleted report as deleteLesson, with its own
     * code and type.
     */
    public static void deleteTask(final Activity a, List<Task> tasks) {
        final ArrayList<Task> deleted = new ArrayList<>(tasks);

        new Thread(() -> {
            for (Task task : deleted) TimetableProviderCUD.deleteTask(a, task);
        }).start();

        ((MainActivity) a).itemDeleted(43321, deleted, 2);
    }

    public static void editHoliday(Activity a, Holiday holiday) {
        Bundle b = new Bundle();
        putHoliday(b, holiday);
        a.startActivityForResult(new Intent(a, HolidayEditActivity.class).putExtras(b),
                21231);
    }

    public static void putHoliday(Bundle b, Holiday holiday) {
        b.putParcelable("holidayobject", holiday);
    }

    /**
     * Reads only a Parcelable, with no byte-array branch, because no intent here stores a Holiday
     * as bytes.
     */
    public static Holiday getHoliday(Bundle b) {
        return b.getParcelable("holidayobject");
    }

    public static void deleteHoliday(final Activity a, List<Holiday> holidays) {
        final ArrayList<Holiday> deleted = new ArrayList<>(holidays);

        new Thread(() -> {
            for (Holiday holiday : deleted) TimetableProviderCUD.deleteHoliday(a, holiday);
        }).start();

        ((MainActivity) a).itemDeleted(43921, deleted, 3);
    }

    /**
     * Masks uiMode to its night bits, so only an explicit night setting returns true and
     * "undefined" counts as day.
     */
    public static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static Intent mainIntent(Context context, int navigation) {
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("navigation", navigation).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // store the intent as data uri too, so intents with different extras are not equal
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    public static Intent addTaskIntent(Context context) {
        return mainIntent(context, 3).putExtra("addtask", true);
    }

    public static Intent itemIntent(Context context, int navigation, Lesson l) {
        // The lesson travels as raw bytes from marshall and is read back by getLesson's byte-array
        // branch.
        return mainIntent(context, navigation).putExtra("lessonobject", marshall(l));
    }

    public static Intent itemIntent(Context context, int navigation, Task t) {
        return mainIntent(context, navigation).putExtra("taskobject", marshall(t));
    }

    /**
     * Writes with flags 0 and recycles the parcel before returning its bytes.
     */
    private static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * The caller owns the returned parcel and must recycle it, as getLesson and getTask do.
     */
    private static Parcel unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0); // rewind so the parcel is read from the start
        return parcel;
    }

    /**
     * All three selection helpers share the key "selected", so a Bundle holds one kind of
     * selection at a time. The getters return whatever list is stored there without checking its
     * element type.
     */
    public static void putSelectedLessons(Bundle b, List<Lesson> lessons) {
        b.putParcelableArrayList("selected", new ArrayList<>(lessons));
    }

    public static List<Lesson> getSelectedLessons(Bundle b) {
        return b.getParcelableArrayList("selected");
    }

    public static void putSelectedTasks(Bundle b, List<Task> tasks) {
        b.putParcelableArrayList("selected", new ArrayList<>(tasks));
    }

    public static List<Task> getSelectedTasks(Bundle b) {
        return b.getParcelableArrayList("selected");
    }

    public static void putSelectedHolidays(Bundle b, List<Holiday> holidays) {
        b.putParcelableArrayList("selected", new ArrayList<>(holidays));
    }

    public static List<Holiday> getSelectedHolidays(Bundle b) {
        return b.getParcelableArrayList("selected");
    }

    public static void setStatusBarColor(Activity a, @ColorInt int color) {
        setStatusBarColor(a, color, false);
    }

    /**
     * The light-status-bar flag is set only when the current status_bar color equals the day
     * variant. The public setStatusBarColor always clears it.
     */
    public static void resetStatusBarColor(Activity a) {
        @ColorInt int color = ContextCompat.getColor(a, R.color.status_bar);
        setStatusBarColor(a, color, color == ContextCompat.getColor(a, R.color.__status_bar_day));
    }

    private static void setStatusBarColor(Activity a, @ColorInt int color, boolean lightStatusBar) {
        final Window window = a.getWindow();
        window.setStatusBarColor(color);
        // The light flag needs API 23, so older versions get only the color. Reading the current
        // flags first keeps the other visibility bits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (lightStatusBar) {
                decorView.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decorView.setSystemUiVisibility(flags
                        & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }
}
