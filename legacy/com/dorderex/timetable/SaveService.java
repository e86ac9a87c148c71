/*
 * Turns a save request into Gson JSON stored in intent extras, then decodes it on the
 * IntentService worker thread and writes it through TimetableProviderCUD. The caller builds the
 * intent with one of the getSaveIntent overloads and starts the service, and onHandleIntent picks
 * the handler by which extra key is present. A subject edit becomes lesson creates, updates and
 * deletes followed by a subject update or create, while a task or holiday becomes one update or
 * create chosen by whether it already has an id. An intent with none of the expected keys is
 * ignored.
 */
package com.dorderex.timetable;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Subject;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.ui.LessonEditActivity.Time;
import com.dorderex.timetable.ui.LessonEditActivity.Triple;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Service for saving data in a background thread
 */
public class SaveService extends IntentService {

    /**
     * The lists are turned into arrays so onHandleIntent can decode them as Triple[] and Time[].
     * loadedSubjectName may be null, and saveLesson then matches the subject by its current name.
     */
    public static Intent getSaveIntent(Context context, Gson gson,
                                       Subject subject, String loadedSubjectName,
                                       ArrayList<Triple> triples, ArrayList<Time> deleted) {
        Intent intent = new Intent(context, SaveService.class);
        intent.putExtra("subject", gson.toJson(subject));
        intent.putExtra("loaded", loadedSubjectName);
        intent.putExtra("triples", gson.toJson(triples.toArray(new Triple[triples.size()])));
        intent.putExtra("deleted", gson.toJson(deleted.toArray(new Time[deleted.size()])));
        return intent;
    }

    /**
     * The task is stored under the key "type", which is the key onHandleIntent tests to route to
     * saveTask.
     */
    public static Intent getSaveIntent(Context context, Task task) {
        Intent intent = new Intent(context, SaveService.class);
        intent.putExtra("type", new Gson().toJson(task));
        return intent;
    }

    public static Intent getSaveIntent(Context context, Holiday holiday) {
        Intent intent = new Intent(context, SaveService.class);
        intent.putExtra("holiday", new Gson().toJson(holiday));
        return intent;
    }

    /**
     * The name given to the superclass names the worker thread the intents are handled on.
     */
    public SaveService() {
        super(SaveService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The keys are tested in a fixed order, so an intent carrying several of them is handled
        // only by the first one that matches.
        if (intent.hasExtra("subject")) {
            Gson gson = new Gson();

            Triple[] triples = gson.fromJson(intent.getStringExtra("triples"), Triple[].class);
            Time[] deleted = gson.fromJson(intent.getStringExtra("deleted"), Time[].class);

            saveLesson(gson.fromJson(intent.getStringExtra("subject"), Subject.class),
                    intent.getStringExtra("loaded"), triples, deleted);
        } else if (intent.hasExtra("type")) {
            saveTask(new Gson().fromJson(intent.getStringExtra("type"), Task.class));
        } else if (intent.hasExtra("holiday")) {
            saveHoliday(new Gson().fromJson(intent.getStringExtra("holiday"), Holiday.class));
        }
    }

    /**
     * Each Time inside each Triple becomes its own Lesson, carrying the subject's name,
     * abbreviation and color plus that triple's room, type and teacher. For example, two triples
     * with three and two times give five lesson writes.
     */
    private void saveLesson(Subject subject, String loadedSubjectName, Triple[] triples, Time[] deleted) {
        for (Triple triple : triples) {
            for (Time time : triple.times) {
                Lesson lesson = new Lesson();
                lesson.setSubject(subject.getSubject());
                lesson.setAbbreviation(subject.getAbbreviation());
                lesson.setColor(subject.getColor());
                lesson.setRoom(triple.room);
                lesson.setType(triple.type);
                lesson.setTeacher(triple.teacher);
                lesson.setId(time.id);
                lesson.setState(time.state);
                lesson.setTimetableId(time.timetableId);
                lesson.setDeleted(false);
                lesson.setWeek(time.week);
                lesson.setDay(time.day);
                lesson.setLesson(time.lesson);
                lesson.setStart(time.start);
                lesson.setEnd(time.end);

                // newTime decides whether the slot is inserted or updates an existing row.
                if (!time.newTime) {
                    TimetableProviderCUD.updateLesson(this, lesson);
                } else {
                    TimetableProviderCUD.createLesson(this, lesson);
                }
            }
        }
        // Removed slots that were still new never reached the provider, so only stored ones are
        // passed to deleteLesson, with empty room, type and teacher.
        for (Time time : deleted) {
            if (!time.newTime) {
                Lesson lesson = new Lesson();
                lesson.setSubject(subject.getSubject());
                lesson.setAbbreviation(subject.getAbbreviation());
                lesson.setColor(subject.getColor());
                lesson.setRoom("");
                lesson.setType("");
                lesson.setTeacher("");
                lesson.setId(time.id);
                lesson.setState(time.state);
                lesson.setTimetableId(time.timetableId);
                lesson.setDeleted(false);
                lesson.setWeek(time.week);
                lesson.setDay(time.day);
                lesson.setLesson(time.lesson);
                lesson.setStart(time.start);
                lesson.setEnd(time.end);

                TimetableProviderCUD.deleteLesson(this, lesson);
            }
        }
        // The subject row is looked up by the name it had when loaded, so a rename updates the
        // existing row. When zero rows match, the subject is created instead.
        String oldName = loadedSubjectName;
        if (oldName == null) {
            oldName = subject.getSubject();
        }
        if (TimetableProviderCUD.updateSubject(this, subject, oldName) == 0) {
            TimetableProviderCUD.createSubject(this, subject);
        }
    }

    /**
     * A task with an id is updated as is. A new task gets empty strings or zero for its missing
     * fields, is marked not done, and receives a random UUID id before it is created.
     */
    private void saveTask(Task task) {
        if (task.getId() != null) {
            TimetableProviderCUD.updateTask(this, task);
        } else {
            if (task.getSubject() == null) task.setSubject("");
            if (task.getCustomType() == null) task.setCustomType("");
            if (task.getNotes() == null) task.setNotes("");
            if (task.getColor() == null) task.setColor(0);

            task.setDone(false);
            task.setId(UUID.randomUUID().toString());
            TimetableProviderCUD.createTask(this, task);
        }
    }

    /**
     * Same rule as tasks: an existing id means update, otherwise a random UUID id is assigned and
     * the holiday is created.
     */
    private void saveHoliday(Holiday holiday) {
        if (holiday.getId() != null) {
            TimetableProviderCUD.updateHoliday(this, holiday);
        } else {
            holiday.setId(UUID.randomUUID().toString());
            TimetableProviderCUD.createHoliday(this, holiday);
        }
    }
}
