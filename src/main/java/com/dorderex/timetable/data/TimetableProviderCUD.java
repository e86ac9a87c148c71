/*
 * Writes model objects through the ContentResolver to TimetableProvider and then announces the
 * change. Each create, update or delete converts the model with its converter's toValues and
 * addresses the row by content URI: the table URI for inserts, and the table URI plus the model's
 * id for updates and deletes. After the call, the notify method for that kind of item runs
 * notifyChange on the table URI and then the ProviderCompat hooks. Creates assign a random UUID
 * key when the converted values lack one, so the row can later be reached by the id-based URIs.
 */
package com.dorderex.timetable.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.dorderex.timetable.data.TimetableProviderContract.Holidays;
import com.dorderex.timetable.data.TimetableProviderContract.Lessons;
import com.dorderex.timetable.data.TimetableProviderContract.Subjects;
import com.dorderex.timetable.data.TimetableProviderContract.Tasks;
import com.dorderex.timetable.data.TimetableProviderContract.Timetables;
import com.dorderex.timetable.data.converter.HolidayDb;
import com.dorderex.timetable.data.converter.LessonDb;
import com.dorderex.timetable.data.converter.SubjectDb;
import com.dorderex.timetable.data.converter.TaskDb;
import com.dorderex.timetable.data.converter.TimetableDb;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Subject;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.data.model.Timetable;

import java.util.UUID;

//Used to insert, update and delete items from the database
public class TimetableProviderCUD {
    /**
     * Lesson rows are keyed by realid, because the provider's single-item URIs filter on that
     * column.
     */
    public static void createLesson(@NonNull Context context, @NonNull Lesson lesson) {
        ContentValues values = LessonDb.toValues(lesson);

        // add a random id if it's missing
        if (values.get("realid") == null) {
            values.put("realid", UUID.randomUUID().toString());
        }

        // The returned URI is ignored; observers learn of the change through notifyLessonUpdate,
        // which runs only after the insert returns.
        context.getContentResolver().insert(Lessons.CONTENT_URI, values);

        notifyLessonUpdate(context);
    }

    static void updateLesson(@NonNull Context context, @NonNull Lesson lesson) {
        // The provider turns the last segment into realid = '<id>', so this matches a row only
        // when getId() returns the value stored in realid.
        Uri uri = Uri.parse(Lessons.CONTENT_URI + "/" + lesson.getId());
        ContentValues values = LessonDb.toValues(lesson);
        // A null selection leaves the id filter alone to pick the row; every column present in
        // values is overwritten.
        context.getContentResolver().update(uri, values, null, null);

        notifyLessonUpdate(context);
    }

    public static void deleteLesson(@NonNull Context context, @NonNull Lesson lesson) {
        Uri uri = Uri.parse(Lessons.CONTENT_URI + "/" + lesson.getId());
        context.getContentResolver().delete(uri, null, null);

        notifyLessonUpdate(context);
    }

    public static void createTask(@NonNull Context context, @NonNull Task task) {
        ContentValues values = TaskDb.toValues(task);

        // add a random id if it's missing
        if (values.get("realid") == null) {
            values.put("realid", UUID.randomUUID().toString());
        }

        context.getContentResolver().insert(Tasks.CONTENT_URI, values);

        notifyTaskUpdate(context);
    }

    public static void updateTask(@NonNull Context context, @NonNull Task task) {
        Uri uri = Uri.parse(Tasks.CONTENT_URI + "/" + task.getId());
        ContentValues values = TaskDb.toValues(task);
        context.getContentResolver().update(uri, values, null, null);
        notifyTaskUpdate(context);
    }

    public static void deleteTask(@NonNull Context context, @NonNull Task task) {
        Uri uri = Uri.parse(Tasks.CONTENT_URI + "/" + task.getId());
        context.getContentResolver().delete(uri, null, null);
        notifyTaskUpdate(context);
    }

    public static void createHoliday(@NonNull Context context, @NonNull Holiday holiday) {
        ContentValues values = HolidayDb.toValues(holiday);
        // add a random id if it's missing
        if (values.get("realid") == null) {
            values.put("realid", UUID.randomUUID().toString());
        }

        context.getContentResolver().insert(Holidays.CONTENT_URI, values);
        notifyHolidayUpdate(context);
    }

    public static void updateHoliday(@NonNull Context context, @NonNull Holiday holiday) {
        Uri uri = Uri.parse(Holidays.CONTENT_URI + "/" + holiday.getId());
        ContentValues values = HolidayDb.toValues(holiday);
        context.getContentResolver().update(uri, values, null, null);
        notifyHolidayUpdate(context);
    }

    public static void deleteHoliday(@NonNull Context context, @NonNull Holiday holiday) {
        Uri uri = Uri.parse(Holidays.CONTENT_URI + "/" + holiday.getId());
        context.getContentResolver().delete(uri, null, null);
        notifyHolidayUpdate(context);
    }

    public static void createTimetable(@NonNull Context context, @NonNull Timetable timetable) {
        ContentValues values = TimetableDb.toValues(timetable);

        // add a random id if it's missing
        if (values.get("timetable_id") == null) {
            // Timetables are keyed by timetable_id rather than realid, matching the provider's
            // timetable/<id> routing; the provider also forces ttactive to 0 on this insert.
            values.put("timetable_id", UUID.randomUUID().toString());
        }

        context.getContentResolver().insert(Timetables.CONTENT_URI, values);

        notifyTimetableUpdate(context);
    }

    public static void updateTimetable(@NonNull Context context, @NonNull Timetable timetable) {
        Uri uri = Uri.parse(Timetables.CONTENT_URI + "/" + timetable.getId());
        ContentValues values = TimetableDb.toValues(timetable);
        context.getContentResolver().update(uri, values, null, null);
        notifyTimetableUpdate(context);
    }

    public static void deleteTimetable(@NonNull Context context, @NonNull Timetable timetable) {
        Uri uri = Uri.parse(Timetables.CONTENT_URI + "/" + timetable.getId());
        context.getContentResolver().delete(uri, null, null);
        notifyTimetableUpdate(context);
    }

    static void createSubject(@NonNull Context context, @NonNull Subject subject) {
        // Subjects are inserted through the suggestion path; unlike the other creates, no key is
        // generated and no notify method runs.
        context.getContentResolver().insert(Subjects.CONTENT_URI, SubjectDb.toValues(subject));
    }

    static int updateSubject(@NonNull Context context, @NonNull Subject subject,
                             @NonNull String oldName) {
        Uri uriSubjects = Subjects.CONTENT_URI;
        ContentValues values = SubjectDb.toValues(subject);
        // The subject name serves as the link between tables: subjects are matched by lsubject =
        // oldName, and tasks store the name in tsubject. Example: renaming "Math" to "Maths"
        // updates the subject row, then every task with tsubject "Math" gets tsubject "Maths", the
        // new color and a fresh updated time.
        String where = "lsubject=?";

        int rows = context.getContentResolver().update(uriSubjects,
                values, where, new String[]{oldName});

        // The tasks update runs after the subjects update; the returned count covers the subjects
        // table alone.
        Uri uriTasks = Tasks.CONTENT_URI;
        ContentValues vals = new ContentValues();
        vals.put("tsubject", subject.getSubject());
        vals.put("tcolor", subject.getColor());
        // Milliseconds since the epoch.
        vals.put("updated", System.currentTimeMillis());
        String whereT = "tsubject = ?";

        context.getContentResolver().update(uriTasks, vals, whereT, new String[]{oldName});
        notifyTaskUpdate(context);
        return rows;
    }

    @SuppressLint("ApplySharedPref")
    public static void setActiveTimetable(@NonNull Context context, @NonNull String timetableId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so the new id is stored before notifyTimetableUpdate
        // runs; apply() would not give that order.
        preferences.edit().putString("current_timetable", timetableId).commit();
        notifyTimetableUpdate(context);
    }

    private static void notifyLessonUpdate(@NonNull Context context) {
        // The true argument is syncToNetwork. Provider cursors registered on Lessons.CONTENT_URI,
        // including the type, room and teacher lists, are notified.
        context.getContentResolver().notifyChange(Lessons.CONTENT_URI, null, true);
        ProviderCompat.providerCompat(context).lessonWidgets(context);
        ProviderCompat.providerCompat(context).noteMute(context,
                TimetableProvider.class.toString(), true);
    }

    private static void notifyTaskUpdate(@NonNull Context context) {
        context.getContentResolver().notifyChange(Tasks.CONTENT_URI, null, true);
        ProviderCompat.providerCompat(context).taskWidgets(context);
    }

    private static void notifyHolidayUpdate(@NonNull Context context) {
        context.getContentResolver().notifyChange(Holidays.CONTENT_URI, null, true);
        // Holiday changes call the same ProviderCompat hooks as lesson changes.
        ProviderCompat.providerCompat(context).lessonWidgets(context);
        ProviderCompat.providerCompat(context).noteMute(context,
                TimetableProvider.class.toString(), true);
    }

    private static void notifyTimetableUpdate(@NonNull Context context) {
        context.getContentResolver().notifyChange(Timetables.CONTENT_URI, null, true);
        // Timetable changes call widgets rather than lessonWidgets or taskWidgets.
        ProviderCompat.providerCompat(context).widgets(context);
        ProviderCompat.providerCompat(context).noteMute(context,
                TimetableProvider.class.toString(), true);
    }

}
