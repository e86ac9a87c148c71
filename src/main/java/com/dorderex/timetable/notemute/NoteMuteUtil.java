/*
 * Static helpers around scheduling NoteMuteService. isRunning probes for existing service
 * PendingIntents under four actions that share request code 30148. shouldRun reports whether any
 * notification or automute preference is on, or whether any instance of either widget is placed.
 * isHoliday returns the first holiday stored for a date, initialize starts the service with an
 * initialize action, and startDateChangeAlarm schedules a broadcast at the next local midnight.
 */
package com.dorderex.timetable.notemute;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorderex.timetable.appwidget.SmallTimetableWidgetProvider;
import com.dorderex.timetable.appwidget.TimetableWidgetProvider;
import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;

import java.util.Calendar;

import timber.log.Timber;

public class NoteMuteUtil {

    /**
     * Intents that differ only in action count as distinct PendingIntents, so one request code can
     * serve all four. FLAG_NO_CREATE returns null rather than creating one, which makes each call
     * an existence check only.
     */
    static boolean isRunning(Context context) {
        Intent intentRunningNotification = new Intent(context, NoteMuteService.class)
                .setAction("notification");
        PendingIntent pendingIntentRunningNotification = PendingIntent.getService(context,
                30148, intentRunningNotification,
                PendingIntent.FLAG_NO_CREATE);

        Intent intentRunningAutoMute = new Intent(context, NoteMuteService.class)
                .setAction("automute");
        PendingIntent pendingIntentRunningAutoMute = PendingIntent.getService(context,
                30148, intentRunningAutoMute,
                PendingIntent.FLAG_NO_CREATE);

        Intent intentRunningEndNotifier = new Intent(context, NoteMuteService.class)
                .setAction("lessonend");
        PendingIntent pendingIntentRunningEndNotifier = PendingIntent.getService(context,
                30148, intentRunningEndNotifier,
                PendingIntent.FLAG_NO_CREATE);

        Intent intentRunningTaskExamNotification = new Intent(context, NoteMuteService.class)
                .setAction("taskexam");
        PendingIntent pendingIntentRunningTaskExamNotification = PendingIntent.getService(context,
                30148, intentRunningTaskExamNotification,
                PendingIntent.FLAG_NO_CREATE);

        // True if at least one of the four actions still has a PendingIntent registered.
        return (pendingIntentRunningNotification != null ||
                pendingIntentRunningAutoMute != null ||
                pendingIntentRunningEndNotifier != null ||
                pendingIntentRunningTaskExamNotification != null);
    }

    /**
     * A single true flag is enough. All preferences default to false, so with no settings stored
     * and no widgets placed this returns false.
     */
    static boolean shouldRun(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ComponentName componentBig = new ComponentName(context, TimetableWidgetProvider.class);
        ComponentName componentSmall = new ComponentName(context, SmallTimetableWidgetProvider.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        boolean startNotificationRunning =
                prefs.getBoolean("notification_lessons", false);
        boolean startTasksRunning =
                prefs.getBoolean("notification_tasks", false);
        boolean startExamsRunning =
                prefs.getBoolean("notification_exams", false);
        boolean autoMuteRunning = prefs.getBoolean("automute", false);
        // getAppWidgetIds lists the placed widgets for a provider, and an empty array means none
        // is placed.
        boolean bigWidgetVisible = widgetManager.getAppWidgetIds(componentBig).length > 0;
        boolean smallWidgetVisible = widgetManager.getAppWidgetIds(componentSmall).length > 0;

        return (startNotificationRunning ||
                startTasksRunning ||
                startExamsRunning ||
                autoMuteRunning ||
                bigWidgetVisible ||
                smallWidgetVisible);
    }

    /**
     * Returns null when the cursor wraps no underlying cursor or has no rows; when several
     * holidays cover the date, only the first row is returned.
     */
    public static Holiday isHoliday(Context context, Calendar calendar, String timetableId) {
        ObjectCursor<Holiday> holidayCursor = TimetableProviderQueries.getHolidaysForDateCursor(context,
                calendar.getTimeInMillis(), timetableId);
        Holiday holiday = null;

        // A null wrapped cursor is neither read nor closed.
        if (holidayCursor.getWrappedCursor() != null) {
            if (holidayCursor.moveToFirst()) {
                holiday = holidayCursor.getModel();
            }
            holidayCursor.close();
        }

        return holiday;
    }

    public static void initialize(Context context, String sender, boolean restart) {
        // sender only labels the log line; restart reaches the service as an intent extra.
        Timber.tag("NoteMuteCycle").i("initialize called by %s", sender);
        Intent nmIntent = new Intent(context, NoteMuteService.class);
        nmIntent.setAction("initialize");
        nmIntent.putExtra("restart", restart);
        context.startService(nmIntent);
    }

    public static void startDateChangeAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Today's local midnight plus one day, e.g. a call at 15:20 on a Tuesday yields 00:00 on
        // Wednesday. add on DAY_OF_WEEK advances the date like a day add, carrying into month and
        // year.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        Intent intent = new Intent(context, NoteMuteReceiver.class)
                .setAction("com.dorderex.intent.action.DATE_CHANGED");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                30149, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The fixed request code 30149 with FLAG_UPDATE_CURRENT, plus this cancel, leave one
        // pending date-change alarm however often this runs.
        alarmManager.cancel(pendingIntent);
        // RTC does not wake the device, so delivery can wait until the device is awake.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }
}
