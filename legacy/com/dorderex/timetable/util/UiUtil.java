/*
 * Starts the edit screens and performs deletes for lessons, tasks and holidays, and builds small
 * UI pieces such as picker styles and the feedback dialog. Each edit method puts a JSON string
 * into the intent extras and starts the editor with startActivityForResult, so the result arrives
 * in the calling activity's onActivityResult under that request code. Each delete method removes
 * the items on a new background thread. Without waiting for that thread, it serializes the same
 * array with Gson and hands the JSON to MainActivity.itemDeleted, together with an id and a type
 * of 1, 2 or 3 for lessons, tasks and holidays.
 */
package com.dorderex.timetable.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorderex.timetable.R;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.settings.TimetablePreferenceActivity;
import com.dorderex.timetable.ui.HolidayEditActivity;
import com.dorderex.timetable.ui.LessonEditActivity;
import com.dorderex.timetable.ui.MainActivity;
import com.dorderex.timetable.ui.TaskEditActivity;
import com.dorderex.timetable.ui.TimetableActivity;
import com.google.gson.Gson;

public class UiUtil {

    /**
     * lesson must already be serialized, unlike editHoliday, which serializes its model itself.
     */
    public static void editLesson(Activity context, String lesson) {
        Bundle bundle = new Bundle();
        bundle.putString("lessonobject", lesson);

        Intent lessonIntent = new Intent(context, LessonEditActivity.class);
        lessonIntent.putExtras(bundle);
        context.startActivityForResult(lessonIntent, 12032);
    }

    /**
     * context must be a MainActivity, or the cast throws ClassCastException after the deletions
     * have already been started.
     */
    public static void deleteLesson(final Activity context, final Lesson[] lessons) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Lesson lesson : lessons) {
                    TimetableProviderCUD.deleteLesson(context, lesson);
                }
            }
        }).start();
        String json = new Gson().toJson(lessons);
        MainActivity activity = (MainActivity) context;
        activity.itemDeleted(39432, json, 1);
    }

    public static void editTask(Activity context, String task) {
        Bundle bundle = new Bundle();
        bundle.putString("taskobject", task);

        Intent taskIntent = new Intent(context, TaskEditActivity.class);
        taskIntent.putExtras(bundle);
        context.startActivityForResult(taskIntent, 21212);
    }

    public static void deleteTask(final Activity context, final Task[] tasks) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Task task : tasks) {
                    TimetableProviderCUD.deleteTask(context, task);
                }
            }
        }).start();
        String json = new Gson().toJson(tasks);
        MainActivity activity = (MainActivity) context;
        activity.itemDeleted(43321, json, 2);
    }

    public static void editHoliday(Activity context, Holiday holiday) {
        Bundle bundle = new Bundle();
        bundle.putString("holidayobject", new Gson().toJson(holiday));

        Intent holidayIntent = new Intent(context, HolidayEditActivity.class);
        holidayIntent.putExtras(bundle);
        context.startActivityForResult(holidayIntent, 21231);
    }

    public static void deleteHoliday(final Activity context, final Holiday[] holidays) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Holiday holiday : holidays) {
                    TimetableProviderCUD.deleteHoliday(context, holiday);
                }
            }
        }).start();
        String json = new Gson().toJson(holidays);
        MainActivity activity = (MainActivity) context;
        activity.itemDeleted(43921, json, 3);
    }

    /**
     * Any theme value other than "dark" selects the light picker style; a null theme makes equals
     * throw.
     */
    public static int getPickerStyle(TimetableActivity context) {
        return context.getTimetableTheme().equals("dark") ? R.style.TimePickerThemeDark : R.style.TimePickerTheme;
    }

    /**
     * Same mapping as the TimetableActivity overload, for the settings screen.
     */
    public static int getPickerStyle(TimetablePreferenceActivity context) {
        return context.getTimetableTheme().equals("dark") ? R.style.TimePickerThemeDark : R.style.TimePickerTheme;
    }

    /**
     * The switch indices follow the order of the feedback_options array, so reordering that array
     * changes which action each entry runs; an index past 2 does nothing.
     */
    public static Dialog getFeedbackDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.action_feedback);
        builder.setItems(R.array.feedback_options,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Uri siteUri = Uri.parse(context.getString(R.string.link_homepage));
                                Intent siteIntent = new Intent(Intent.ACTION_VIEW, siteUri);
                                context.startActivity(siteIntent);
                                break;
                            case 1:
                                // ACTION_SENDTO with a mailto: URI is answered only by email apps;
                                // if no app can handle one of these intents, startActivity throws
                                // ActivityNotFoundException.
                                Uri emailUri = Uri.parse("mailto:" + context.getString(R.string.link_mail));

                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(emailUri);
                                context.startActivity(emailIntent);
                                break;
                            case 2:
                                Uri tweetUri = Uri.parse(context.getString(R.string.link_twitter));
                                Intent tweetIntent = new Intent(Intent.ACTION_VIEW, tweetUri);
                                context.startActivity(tweetIntent);
                                break;
                        }
                    }
                });

        return builder.create();
    }
}
