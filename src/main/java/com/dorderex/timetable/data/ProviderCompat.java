/*
 * Application-level contract for refreshing lesson and task widgets, alarms, build information,
 * the default timetable name and intents that open lessons, tasks, exams and homework. Callers get
 * the implementation through providerCompat instead of constructing one.
 */
package com.dorderex.timetable.data;

import android.content.Context;
import android.content.Intent;

import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Task;

public interface ProviderCompat {
    /**
     * Throws NullPointerException when the application provides no implementation.
     */
    static ProviderCompat providerCompat(Context context) {
        return ProviderCompatHelper.providerCompat(context);
    }

    void lessonWidgets(Context context);

    void taskWidgets(Context context);

    void widgets(Context context);

    void noteMute(Context context, String caller, boolean restart);

    void dateChangedAlarm(Context context);

    String applicationId();

    boolean debug();

    String versionName();

    int versionCode();

    String defaultTimetable(Context context);

    Intent newTaskIntent(Context context);

    Intent examIntent(Context context, Task task);

    Intent examsIntent(Context context);

    Intent homeworkIntent(Context context);

    Intent homeworkIntent(Context context, Task task);

    Intent lessonIntent(Context context, Lesson lesson);

    Intent lessonIntent(Context context, Lesson lesson, boolean addTask);

    Intent lessonsIntent(Context context);
}
