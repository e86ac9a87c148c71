/*
 * Background worker that writes a lesson with its subject, a task or a holiday to the database.
 * The static factories build the intent, and onHandleIntent picks the save path from whichever
 * extra is present. Each save updates the row when the model already has an id and creates a new
 * one otherwise.
 */
package com.dorderex.timetable.data;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Subject;
import com.dorderex.timetable.data.model.Task;

public class SaveService extends IntentService {
    /**
     * The subject extra is the key that onHandleIntent checks, so a lesson is only saved when a
     * subject travels with it.
     */
    public static Intent getSaveIntent(Context context, Subject subject, Lesson lesson) {
        Intent i = new Intent(context, SaveService.class);
        i.putExtra("subject", subject);
        i.putExtra("lesson", lesson);
        return i;
    }

    public static Intent getSaveIntent(Context context, Task task) {
        Intent i = new Intent(context, SaveService.class);
        // A task travels under the "type" key, which is the key onHandleIntent looks for.
        i.putExtra("type", task);
        return i;
    }

    public static Intent getSaveIntent(Context context, Holiday holiday) {
        Intent i = new Intent(context, SaveService.class);
        i.putExtra("holiday", holiday);
        return i;
    }

    public SaveService() {
        super(SaveService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Checks run in this order and only the first matching extra is handled; an intent
        // carrying none of them does nothing.
        if (intent.hasExtra("subject")) {
            saveLesson(intent.getParcelableExtra("subject"), intent.getParcelableExtra("lesson"));
        } else if (intent.hasExtra("type")) {
            saveTask(intent.getParcelableExtra("type"));
        } else if (intent.hasExtra("holiday")) {
            saveHoliday(intent.getParcelableExtra("holiday"));
        }
    }

    private void saveLesson(Subject subject, Lesson lesson) {
        if (lesson.getId() != null) {
            TimetableProviderCUD.updateLesson(this, lesson);
        } else {
            TimetableProviderCUD.createLesson(this, lesson);
        }
        // The lesson is written first; a zero result from updateSubject then leads to
        // createSubject for the same subject.
        if (TimetableProviderCUD.updateSubject(this, subject, subject.getSubject()) == 0) {
            TimetableProviderCUD.createSubject(this, subject);
        }
    }

    private void saveTask(Task task) {
        if (task.getId() != null) {
            TimetableProviderCUD.updateTask(this, task);
        } else {
            TimetableProviderCUD.createTask(this, task);
        }
    }

    private void saveHoliday(Holiday holiday) {
        if (holiday.getId() != null) {
            TimetableProviderCUD.updateHoliday(this, holiday);
        } else {
            TimetableProviderCUD.createHoliday(this, holiday);
        }
    }
}
