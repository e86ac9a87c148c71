/*
 * Drives a chain of exact wake-up alarms, sent to NoteMuteReceiver, that post a notification
 * before each lesson, switch the ringer to silent or vibrate, restore sound when the lesson ends,
 * and post task and exam reminders after the school day. All four alarms share request code 30148
 * and differ only by intent action. Scheduling an action therefore replaces any pending alarm with
 * that action, and FLAG_NO_CREATE lookups tell whether one exists. initBeforeLessonAlarm finds the
 * next lesson and schedules whichever of notification or automute comes first. It stores the
 * following step under the empty-string extra key, and each handler schedules the next step until
 * lessonend, which restores sound and calls initBeforeLessonAlarm again. When no lesson is left
 * that day, a taskexam alarm or a search through the following days takes its place.
 */
package com.dorderex.timetable.notemute;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.ProviderCompat;
import com.dorderex.timetable.data.ProviderCompatHelper;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.modules.legacy.notemute.R;
import com.dorderex.timetable.utils.PermissionUtil;
import com.dorderex.timetable.utils.TimeUtil;

import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

/**
 * Holds nothing but the context; every call rebuilds its PendingIntents and rereads preferences,
 * so the alarm chain's state lives only in AlarmManager and in the alarm extras.
 */
public class NoteMuteService {
    private final Context context;

    public NoteMuteService(Context context) {
        this.context = context;
    }

    /**
     * Full reschedule entry point: restart true replaces a running chain, false leaves a running
     * chain untouched and only starts one when none exists.
     */
    void init(boolean restart) {
        start("initialize", restart, Bundle.EMPTY);
    }

    /**
     * Handles an alarm or command by its action; the "restart" flag comes from the extras and is
     * false when absent.
     */
    void start(String action, Bundle extras) {
        start(action, extras.getBoolean("restart", false), extras);
    }

    /**
     * A null action is handled like "initialize"; an action matching none of the five strings is
     * ignored without any effect.
     */
    private void start(String action, boolean restart, Bundle extras) {
        Timber.i("handleIntent %s", action);

        if (action == null) {
            initialize(restart);
        } else if (action.equals("initialize")) {
            initialize(restart);
        } else if (action.equals("notification")) {
            onNotificationAlarm(extras);
        } else if (action.equals("automute")) {
            onAutomuteAlarm(extras);
        } else if (action.equals("lessonend")) {
            onEndAlarm(extras);
        } else if (action.equals("taskexam")) {
            onTaskExamAlarm();
        }
    }

    /**
     * Channels are created before any decision so later notifications have a channel on Android O
     * and above. If the chain should run but is not running, it starts; if it runs and restart is
     * asked, it is rebuilt; if it should not run, every alarm is stopped.
     */
    private void initialize(boolean restart) {
        createChannels(context);

        boolean shouldRun = shouldRun(context);
        boolean isRunning = isRunning(context);

        Timber.i(" alarm " + (shouldRun ? "should run" : "should not run") +
                " and " + (isRunning ? "is running" : "is not running") +
                " and initialize should " + (restart ? "restart" : "not restart") +
                " if running");

        if (shouldRun) {
            if (isRunning && restart) {
                // When a lesson end alarm is still pending, no new chain is started: that alarm
                // still fires, restores sound from its own extras, and onEndAlarm then calls
                // initBeforeLessonAlarm itself.
                if (stopAlarmForRestart()) {
                    Timber.i("restart alarm, have to start new one");
                    startAlarm();
                } else {
                    Timber.i("restart alarm, shouldn't start new one");
                }
            } else if (!isRunning) {
                Timber.i("start alarm");
                startAlarm();
            } else {
                Timber.i("do nothing 1");
            }
        } else {
            if (isRunning) {
                Timber.i("stop alarm");
                stopAlarm();
            } else {
                Timber.i("do nothing 2");
            }
        }
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only looks up
     * whether a matching broadcast for any of the four actions exists. The match uses component,
     * action and request code, not the extras.
     */
    private static boolean isRunning(Context context) {
        PendingIntent notificationPi = PendingIntent.getBroadcast(context,
                30148,
                new Intent(context, NoteMuteReceiver.class).setAction("notification"),
                PendingIntent.FLAG_NO_CREATE);
        PendingIntent automutePi = PendingIntent.getBroadcast(context,
                30148,
                new Intent(context, NoteMuteReceiver.class).setAction("automute"),
                PendingIntent.FLAG_NO_CREATE);
        PendingIntent endPi = PendingIntent.getBroadcast(context,
                30148,
                new Intent(context, NoteMuteReceiver.class).setAction("lessonend"),
                PendingIntent.FLAG_NO_CREATE);
        PendingIntent taskexamPi = PendingIntent.getBroadcast(context,
                30148,
                new Intent(context, NoteMuteReceiver.class).setAction("taskexam"),
                PendingIntent.FLAG_NO_CREATE);

        return notificationPi != null || automutePi != null || endPi != null || taskexamPi != null;
    }

    /**
     * The chain is needed when any of the four preference switches is on, or when either timetable
     * widget is placed, because the notification and lessonend handlers also refresh the lesson
     * widgets.
     */
    private static boolean shouldRun(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // The widget providers are given by class name string, so this class needs no compile-time
        // reference to them.
        ComponentName smallwidget = new ComponentName(context, "com.dorderex.timetable.appwidget.SmallTimetableWidgetProvider");
        ComponentName widget = new ComponentName(context, "com.dorderex.timetable.appwidget.TimetableWidgetProvider");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        boolean notificationLessons = sp.getBoolean("notification_lessons", false);
        boolean notificationTasks = sp.getBoolean("notification_tasks", false);
        boolean notificationExams = sp.getBoolean("notification_exams", false);
        boolean automute = sp.getBoolean("automute", false);
        boolean smallwidgetAdded = manager.getAppWidgetIds(smallwidget).length > 0;
        boolean widgetAdded = manager.getAppWidgetIds(widget).length > 0;
        return notificationLessons || notificationTasks || notificationExams || automute || smallwidgetAdded || widgetAdded;
    }

    /**
     * Searches from the current moment; initBeforeLessonAlarm changes this calendar as it works.
     */
    private void startAlarm() {
        initBeforeLessonAlarm(Calendar.getInstance());
    }

    /**
     * Cancels the pending alarms except the lesson end alarm, without cancelling notifications.
     *
     * @return true if no lesson end alarm is pending
     */
    private boolean stopAlarmForRestart() {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(context, NoteMuteReceiver.class).setAction("notification");
        PendingIntent notificationPi = PendingIntent.getBroadcast(context, 30148, notificationIntent, PendingIntent.FLAG_NO_CREATE);
        if (notificationPi != null) {
            manager.cancel(notificationPi);
            notificationPi.cancel();
        }

        Intent automuteIntent = new Intent(context, NoteMuteReceiver.class).setAction("automute");
        PendingIntent automutePi = PendingIntent.getBroadcast(context, 30148, automuteIntent, PendingIntent.FLAG_NO_CREATE);
        if (automutePi != null) {
            manager.cancel(automutePi);
            automutePi.cancel();
        }

        Intent taskexamIntent = new Intent(context, NoteMuteReceiver.class).setAction("taskexam");
        PendingIntent taskexamPi = PendingIntent.getBroadcast(context, 30148, taskexamIntent, PendingIntent.FLAG_NO_CREATE);
        if (taskexamPi != null) {
            manager.cancel(taskexamPi);
            taskexamPi.cancel();
        }

        // The lesson end alarm is only looked up and never cancelled here, so a lesson that muted
        // the phone still gets its ringer and media volume restored. The other three are removed
        // from AlarmManager and their PendingIntents cancelled, so isRunning no longer finds them.
        Intent endIntent = new Intent(context, NoteMuteReceiver.class).setAction("lessonend");
        PendingIntent endPi = PendingIntent.getBroadcast(context, 30148, endIntent, PendingIntent.FLAG_NO_CREATE);

        return (endPi == null);
    }

    /**
     * Cancels all alarms and notifications; a pending lesson end alarm is fired immediately instead.
     */
    private void stopAlarm() {

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(context, NoteMuteReceiver.class).setAction("notification");
        PendingIntent notificationPi = PendingIntent.getBroadcast(context, 30148, notificationIntent, PendingIntent.FLAG_NO_CREATE);
        if (notificationPi != null) {
            manager.cancel(notificationPi);
            notificationPi.cancel();
        }

        Intent automuteIntent = new Intent(context, NoteMuteReceiver.class).setAction("automute");
        PendingIntent automutePi = PendingIntent.getBroadcast(context, 30148, automuteIntent, PendingIntent.FLAG_NO_CREATE);
        if (automutePi != null) {
            manager.cancel(automutePi);
            automutePi.cancel();
        }

        Intent endIntent = new Intent(context, NoteMuteReceiver.class).setAction("lessonend");
        PendingIntent endPi = PendingIntent.getBroadcast(context, 30148, endIntent, PendingIntent.FLAG_NO_CREATE);
        // Instead of being dropped, the end alarm is sent at once, so onEndAlarm runs now and
        // restores the sound settings saved in its extras. onEndAlarm checks shouldRun again
        // before rescheduling anything.
        if (endPi != null) {
            manager.cancel(endPi);
            try {
                endPi.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        Intent taskexamIntent = new Intent(context, NoteMuteReceiver.class).setAction("taskexam");
        PendingIntent taskexamPi = PendingIntent.getBroadcast(context, 30148, taskexamIntent, PendingIntent.FLAG_NO_CREATE);
        if (taskexamPi != null) {
            manager.cancel(taskexamPi);
            taskexamPi.cancel();
        }

        // Removes the lesson, tasks and exam notifications, the three ids posted by sendNote,
        // sendTasksNote and sendExamsNote.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(21421);
        notificationManager.cancel(21432);
        notificationManager.cancel(21443);
    }

    /**
     * FLAG_CANCEL_CURRENT drops any existing PendingIntent with this action and request code, so
     * the new extras take effect and at most one alarm per action is pending. On Android M and
     * above setExactAndAllowWhileIdle lets the alarm fire during Doze; RTC_WAKEUP uses wall-clock
     * time and wakes the device.
     */
    private void scheduleAlarm(String action, Bundle bundle, long alarmTime) {
        Intent intent = new Intent(context, NoteMuteReceiver.class);
        intent.setAction(action);
        intent.putExtras(bundle);
        PendingIntent pi = PendingIntent.getBroadcast(context, 30148, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pi);
        else
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pi);
        Timber.i("schedule   alarm with action \"" + action + "\" scheduled for : " + new Date(alarmTime));
    }

    /**
     * Returns null when now is not after the stored no_school_date, when the day is a holiday, or
     * when no current or future lesson exists. Otherwise it returns an open cursor that the caller
     * must close.
     */
    private static ObjectCursor<Lesson> getCursor(final Context context,
                                                  final Calendar now,
                                                  final int week,
                                                  final int day,
                                                  final int time,
                                                  final String timetableId,
                                                  final long noSchoolDate) {
        if (now.getTimeInMillis() <= noSchoolDate) {
            return null;
        }

        // The holiday check gets a UTC calendar built from the same moment, while the lesson query
        // uses the local week, day and minute values.
        final Calendar utc = TimeUtil.getUTCCalendar(now);
        if (TimeUtil.isHoliday(context, utc, timetableId) != null) {
            return null;
        }

        final ObjectCursor<Lesson> cursor = TimetableProviderQueries.getCurrentFutureLessonsCursor(context, week, day, time, timetableId);
        // An empty cursor is closed here, so callers only ever have to close non-null results.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        return cursor;
    }

    /**
     * Moves the passed calendar to the lesson start on that calendar's date, so the caller's
     * calendar changes. Start and end are minutes since midnight: start 480 and end 525 give a
     * time of 08:00 and a length of (525 - 480) * 60 * 1000 = 2,700,000 ms.
     */
    private static Bundle getBundleFromCursor(final ObjectCursor<Lesson> cursor,
                                              final Calendar calendar) {

        final Lesson lesson = cursor.getModel();
        calendar.set(Calendar.HOUR_OF_DAY, TimeUtil.getHour(lesson.getStart()));
        calendar.set(Calendar.MINUTE, TimeUtil.getMinute(lesson.getStart()));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        final Bundle bundle = new Bundle();
        // The lesson is stored as Parcel bytes so it can travel in alarm extras and be rebuilt by
        // sendNote.
        bundle.putByteArray("lesson", marshall(lesson));
        bundle.putLong("time", calendar.getTimeInMillis());
        bundle.putLong("length", ((lesson.getEnd() - lesson.getStart()) * 60 * 1000));
        return bundle;
    }

    /**
     * Schedules the first alarm that follows the moment in calendar and mutates calendar while
     * doing so. With a lesson ahead on that day it schedules the earlier of notification or
     * automute. Otherwise it schedules a taskexam alarm, or moves to the next midnight and calls
     * itself again.
     */
    private void initBeforeLessonAlarm(Calendar calendar) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String timetableId = TimetableProviderQueries.getActiveTimetableId(context);
        String cycle = prefs.getString("weekcycle", "1");
        String currentWeek = prefs.getString("currentweek", "1");
        // Every gap preference is stored as a string and parsed here, so a non-numeric value
        // throws NumberFormatException.
        int firstDay = Integer.parseInt(prefs.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
        int notificationLessonsgap = Integer.parseInt(prefs.getString("notification_lessonsgap", "15"));
        int automuteGap = Integer.parseInt(prefs.getString("automutegap", "0"));
        int notificationTasksgap = Integer.parseInt(prefs.getString("notification_tasksgap", "15"));
        int notificationEmptytime = Integer.parseInt(prefs.getString("notification_emptytime", "720"));
        long noSchoolDate = prefs.getLong("no_school_date", 0);

        // day runs from 0 for Sunday to 6 for Saturday (DAY_OF_WEEK minus one); time is minutes
        // since midnight, so 14:05 gives 845.
        int week = TimeUtil.getWeek(calendar, cycle, currentWeek, firstDay);
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int time = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        ObjectCursor<Lesson> cursor = getCursor(context, calendar, week, day, time, timetableId, noSchoolDate);

        if (cursor != null) {
            // The first row is taken as the next lesson; only its start time and length are used.
            cursor.moveToFirst();

            Bundle bundle = getBundleFromCursor(cursor, calendar);
            cursor.close();

            long lessonTime = bundle.getLong("time");
            Timber.i("init   lesson starts at : %s", new Date(lessonTime));

            long notificationTime;
            String action;
            // The step with the larger gap fires first. With a lessons gap of 15 and an automute
            // gap of 5, the notification comes 15 minutes before the start and automute is queued.
            // With an automute gap of 20, automute fires first at start minus 20 minutes. Equal
            // gaps pick the notification.
            if (notificationLessonsgap < automuteGap) {
                notificationTime = lessonTime - (automuteGap * 60 * 1000);
                action = "automute";
                // The empty-string key holds the action the receiving handler schedules after
                // itself; the handler then sets it to "lessonend" or removes it.
                bundle.putString("", "notification");
            } else {
                notificationTime = lessonTime - (notificationLessonsgap * 60 * 1000);
                action = "notification";
                bundle.putString("", "automute");
            }

            scheduleAlarm(action, bundle, notificationTime);
        } else {

            int lastLessonEnd;
            int numberOfLessons;
            // A day on or before no_school_date counts as a day with no lessons, whatever the
            // timetable holds.
            if (calendar.getTimeInMillis() <= noSchoolDate) {
                numberOfLessons = 0;
                lastLessonEnd = Integer.MAX_VALUE;
            } else {
                ObjectCursor<Lesson> dayCursor = TimetableProviderQueries.getDayCursor(context, TimeUtil.getWeek(calendar, cycle, currentWeek, firstDay), calendar.get(Calendar.DAY_OF_WEEK) - 1, timetableId);
                numberOfLessons = dayCursor.getCount();
                if (dayCursor.moveToLast()) {
                    lastLessonEnd = dayCursor.getModel().getEnd();
                } else {
                    lastLessonEnd = Integer.MAX_VALUE;
                }
                dayCursor.close();
            }

            // lastLessonEnd is in minutes since midnight. Example: 810 (13:30) plus a tasks gap of
            // 15 gives 825, a taskexam alarm at 13:45. Days without lessons, where lastLessonEnd
            // is Integer.MAX_VALUE, skip this branch.
            int taskExamTime = lastLessonEnd + notificationTasksgap;
            // Lessons were held today and the tasks reminder time is still ahead. At 14:00 (840)
            // with taskExamTime 825, this branch is skipped, and since lessons exist the search
            // moves to the next day.
            if (numberOfLessons > 0 && time < taskExamTime) {
                Timber.i("init   before tasksGap");

                // TimeUtil splits the minute count into hour and minute; 825 becomes 13:45 on the
                // calendar's date.
                calendar.set(Calendar.HOUR_OF_DAY, TimeUtil.getHour(taskExamTime));
                calendar.set(Calendar.MINUTE, TimeUtil.getMinute(taskExamTime));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                long notificationTime = calendar.getTimeInMillis();
                scheduleAlarm("taskexam", new Bundle(), notificationTime);
            } else if (numberOfLessons == 0 && time < notificationEmptytime) {
                Timber.i("init   before noon");

                calendar.set(Calendar.HOUR_OF_DAY, TimeUtil.getHour(notificationEmptytime));
                calendar.set(Calendar.MINUTE, TimeUtil.getMinute(notificationEmptytime));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                long notificationTime = calendar.getTimeInMillis();
                scheduleAlarm("taskexam", new Bundle(), notificationTime);
            } else {
                // Moves to midnight of the next day and searches again. At time 0 a day with
                // lessons gets its first lesson, and an empty day takes the previous branch when
                // notificationEmptytime is above 0, so the search usually ends after one step.
                Timber.i("init   next day");

                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                initBeforeLessonAlarm(calendar);
            }
        }
    }

    /**
     * First step of a lesson when the notification gap is not smaller than the automute gap, or
     * second step after automute. The lesson notification is posted only when notification_lessons
     * is on, but the widgets are refreshed and the chain continues either way.
     */
    private void onNotificationAlarm(Bundle bundle) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("notification_lessons", false)) {
            Timber.i("send notification");
            sendNote(bundle);
        }

        ProviderCompatHelper.providerCompat(context).lessonWidgets(context);

        // The same bundle, with "lesson", "time" and "length", is passed on, so each later step
        // knows the lesson without another query.
        String nextAction = bundle.getString("");
        long nextTime = bundle.getLong("time");
        long nextAlarmTime;

        if (nextAction.equals("automute")) {
            // to AUTOMUTE
            int automuteGap = Integer.parseInt(prefs.getString("automutegap", "0"));
            // Automute gets scheduled at start minus automutegap; with a start of 08:00 and a gap
            // of 5 that is 07:55. The next step after automute is then the lesson end.
            nextAlarmTime = nextTime - (automuteGap * 60 * 1000);
            bundle.putString("", "lessonend");
        } else {
            // to END
            long nextLessonLength = bundle.getLong("length");
            // The end alarm goes at start plus length. A length of zero or less adds one day, so
            // start 08:00 and length 0 give an end alarm 24 hours later.
            nextAlarmTime = nextTime + nextLessonLength + (nextLessonLength <= 0 ? AlarmManager.INTERVAL_DAY : 0);
            // The lesson end handler does not read the next-action key, so it is dropped.
            bundle.remove("");
        }

        scheduleAlarm(nextAction, bundle, nextAlarmTime);
    }

    /**
     * enableMute writes the previous ringer mode and media volume into this bundle before it is
     * scheduled again. That way they reach onEndAlarm in the lesson end alarm's extras, either
     * directly or through the notification step that follows.
     */
    private void onAutomuteAlarm(Bundle bundle) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Timber.i("enable automute");
        String muteMode = prefs.getString("mutemode", "mute");
        enableMute(bundle, muteMode);

        String nextAction = bundle.getString("");
        long nextTime = bundle.getLong("time");
        long nextAlarmTime;

        if (nextAction.equals("notification")) {
            // to NOTIFICATION
            int notificationLessonsgap = Integer.parseInt(prefs.getString("notification_lessonsgap", "15"));
            // Mirror of the automute step in onNotificationAlarm: the notification fires at start
            // minus the lessons gap, then the lesson end follows.
            nextAlarmTime = nextTime - (notificationLessonsgap * 60 * 1000);
            bundle.putString("", "lessonend");
        } else {
            // to END
            long nextLessonLength = bundle.getLong("length");
            nextAlarmTime = nextTime + nextLessonLength + (nextLessonLength <= 0 ? AlarmManager.INTERVAL_DAY : 0);
            bundle.remove("");
        }

        scheduleAlarm(nextAction, bundle, nextAlarmTime);
    }

    private void onEndAlarm(Bundle bundle) {
        // Sound is restored only when enableMute saved both values; if automute was off or
        // permission was missing, nothing was saved and the ringer is left as it is.
        if (bundle.containsKey("ringermode") && bundle.containsKey("music")) {
            Timber.i("disable automute");
            disableMute(bundle);
        }
        Timber.i("cancel notification");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the lesson notification is removed; task and exam notifications stay.
        notificationManager.cancel(21421);

        ProviderCompatHelper.providerCompat(context).lessonWidgets(context);

        Intent endIntent = new Intent(context, NoteMuteReceiver.class).setAction("lessonend");
        PendingIntent endPi = PendingIntent.getBroadcast(context, 30148, endIntent, PendingIntent.FLAG_NO_CREATE);
        if (endPi != null) {
            // Cancelling the PendingIntent stops isRunning and stopAlarmForRestart from treating
            // this already-fired alarm as pending.
            endPi.cancel();
        }

        // When nothing needs the chain any more, no alarm is scheduled and the chain ends here.
        if (shouldRun(context)) {
            initBeforeLessonAlarm(Calendar.getInstance());
        }
    }

    private void onTaskExamAlarm() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("notification_tasks", false))
            sendTasksNote();
        if (prefs.getBoolean("notification_exams", false))
            sendExamsNote();

        // Searches again from now. A taskexam alarm at 13:45 gives time 825, which is not below a
        // taskExamTime of 825, so the next alarm lands on a later day rather than repeating.
        initBeforeLessonAlarm(Calendar.getInstance());
    }

    /**
     * Rebuilds the lesson from the alarm extras and posts it under id 21421, replacing any earlier
     * lesson notification.
     */
    private void sendNote(Bundle bundle) {
        ProviderCompat providerCompat = ProviderCompatHelper.providerCompat(context);

        Lesson lesson = unmarshall(bundle.getByteArray("lesson"), Lesson.CREATOR);
        String subject = lesson.getSubject();
        boolean hasType = !lesson.getType().isEmpty();
        boolean hasRoom = !lesson.getRoom().isEmpty();
        boolean hasTeacher = !lesson.getTeacher().isEmpty();

        String contentText;
        // The text pattern depends on which of type, room and teacher are non-empty. All three or
        // any pair use a combined string resource; a single field is shown alone, with room passed
        // through its own format; with none the text is empty.
        if (hasType && hasRoom && hasTeacher) {
            contentText = String.format(context.getString(R.string.alarmreceiver_contenttext3), lesson.getType(), lesson.getRoom(), lesson.getTeacher());
        } else if (hasType && hasRoom) {
            contentText = String.format(context.getString(R.string.alarmreceiver_contenttext1), lesson.getType(), lesson.getRoom());
        } else if (hasRoom && hasTeacher) {
            contentText = String.format(context.getString(R.string.alarmreceiver_contenttext4), lesson.getRoom(), lesson.getTeacher());
        } else if (hasType && hasTeacher) {
            contentText = String.format(context.getString(R.string.alarmreceiver_contenttext5), lesson.getType(), lesson.getTeacher());
        } else {
            if (hasType)
                contentText = lesson.getType();
            else if (hasRoom)
                contentText = String.format(context.getString(R.string.alarmreceiver_contenttext2), lesson.getRoom());
            else if (hasTeacher)
                contentText = lesson.getTeacher();
            else
                contentText = "";
        }
        String newTaskText = context.getString(R.string.main_newtask);

        Intent lessonIntent = providerCompat.lessonIntent(context, lesson);
        lessonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Body and action button use different request codes, 38231 and 38943, so
        // FLAG_CANCEL_CURRENT on one does not replace the other.
        PendingIntent bodyPendingIntent = PendingIntent.getActivity(context, 38231,
                lessonIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // A second lesson intent, built with the extra true argument, sits behind the new-task
        // action button.
        Intent addTaskIntent = providerCompat.lessonIntent(context, lesson, true);
        addTaskIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent addTaskPendingIntent = PendingIntent.getActivity(context, 38943,
                addTaskIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        int iconHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        // Both sides use the large icon height, so the bitmap is a square filled with the lesson
        // colour.
        int iconWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        Bitmap largeIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        largeIcon.eraseColor(lesson.getColor());

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = lessonChannel(context, notificationManager);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setAutoCancel(false);
        builder.setContentTitle(subject);
        builder.setContentText(contentText);
        builder.setContentIntent(bodyPendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(R.drawable.ic_notify_lesson);
        builder.setColor(lesson.getColor());
        builder.setTicker(context.getString(R.string.alarmreceiver_tickertext));
        // The shown time is the lesson start from the extras, not the moment the alarm fired.
        builder.setWhen(bundle.getLong("time"));
        builder.addAction(R.drawable.ic_action_new_task, newTaskText, addTaskPendingIntent);

        notificationManager.notify(21421, builder.build());
    }

    /**
     * Counts tasks up to midnight UTC a number of days ahead and posts id 21432 only when the
     * count is above 0. With the default gap of 1, the limit is tomorrow 00:00 UTC. A count of 0
     * posts nothing and does not remove an earlier notification.
     */
    private void sendTasksNote() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String timetableId = TimetableProviderQueries.getActiveTimetableId(context);
        int notificationTasksgap2 = Integer.parseInt(prefs.getString("notification_tasksgap2", "1"));
        Calendar tasksTodayCalendar = TimeUtil.getUTCCalendar();
        tasksTodayCalendar.add(Calendar.DAY_OF_YEAR, notificationTasksgap2);
        tasksTodayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        tasksTodayCalendar.set(Calendar.MINUTE, 0);
        tasksTodayCalendar.set(Calendar.SECOND, 0);
        tasksTodayCalendar.set(Calendar.MILLISECOND, 0);
        long tasksToday = tasksTodayCalendar.getTimeInMillis();
        // The same query as in sendExamsNote except for the first int argument, 0 here and 1
        // there.
        Cursor cursor = TimetableProviderQueries.getTasksUntilDateCursor(context, 0, 0, tasksToday, false, timetableId);
        int tasks = cursor.getCount();
        cursor.close();

        if (tasks > 0) {
            ProviderCompat providerCompat = ProviderCompatHelper.providerCompat(context);
            Intent intent = providerCompat.homeworkIntent(context);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pi = PendingIntent.getActivity(context, 38232,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = taskChannel(context, notificationManager);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setAutoCancel(false);
            // The count fills the title format, so the title shows the number of tasks found.
            builder.setContentTitle(String.format(context.getString(R.string.alarmreceiver_upctaskstitle), tasks));
            builder.setContentText(context.getString(R.string.alarmreceiver_taskscontent));
            builder.setContentIntent(pi);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setSmallIcon(R.drawable.ic_notify_assignments);

            notificationManager.notify(21432, builder.build());
        }
    }

    /**
     * Same flow as sendTasksNote, but with notification_examsgap (default 7 days), the first query
     * argument 1, the exams intent and id 21443.
     */
    private void sendExamsNote() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String timetableId = TimetableProviderQueries.getActiveTimetableId(context);
        int notificationExamsgap = Integer.parseInt(prefs.getString("notification_examsgap", "7"));
        Calendar tasksTodayCalendar = TimeUtil.getUTCCalendar();
        tasksTodayCalendar.add(Calendar.DAY_OF_YEAR, notificationExamsgap);
        tasksTodayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        tasksTodayCalendar.set(Calendar.MINUTE, 0);
        tasksTodayCalendar.set(Calendar.SECOND, 0);
        tasksTodayCalendar.set(Calendar.MILLISECOND, 0);
        long tasksToday = tasksTodayCalendar.getTimeInMillis();
        Cursor cursor = TimetableProviderQueries.getTasksUntilDateCursor(context, 1, 0, tasksToday, false, timetableId);
        int exams = cursor.getCount();
        cursor.close();

        if (exams > 0) {
            ProviderCompat providerCompat = ProviderCompatHelper.providerCompat(context);
            Intent intent = providerCompat.examsIntent(context);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pi = PendingIntent.getActivity(context, 38233, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = examChannel(context, notificationManager);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setAutoCancel(false);
            builder.setContentTitle(String.format(context.getString(R.string.alarmreceiver_examstitle), exams));
            builder.setContentText(context.getString(R.string.alarmreceiver_taskscontent));
            builder.setContentIntent(pi);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setSmallIcon(R.drawable.ic_notify_exams);
            notificationManager.notify(21443, builder.build());
        }
    }

    /**
     * Does nothing unless automute is on and notification policy access is granted. The current
     * ringer mode and media volume are saved into the bundle first, so onEndAlarm can restore them
     * later.
     */
    private void enableMute(Bundle bundle, String muteMode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean automute = prefs.getBoolean("automute", false);
        if (!automute)
            return;

        if (!PermissionUtil.hasNotificationPolicyAccess(context))
            return;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bundle.putInt("ringermode", audioManager.getRingerMode());
        bundle.putInt("music", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // "mute" selects silent; any other mutemode value selects vibrate.
        if (muteMode.equals("mute")) {
            // mute
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } else {
            // vibrate
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }

        // set media to 0
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    /**
     * Restores the saved ringer mode and media volume; without notification policy access it
     * returns and leaves sound as it is.
     */
    private void disableMute(Bundle bundle) {
        if (!PermissionUtil.hasNotificationPolicyAccess(context))
            return;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int ringMode = bundle.getInt("ringermode");
        final int musicVolume = bundle.getInt("music");

        // getInt gives 0 for a missing key, but onEndAlarm only calls this when both keys exist.
        audioManager.setRingerMode(ringMode);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
    }

    /**
     * Safe to call on every initialize: each helper only creates a channel that does not exist
     * yet.
     */
    private static void createChannels(final Context context) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        lessonChannel(context, notificationManager);
        taskChannel(context, notificationManager);
        examChannel(context, notificationManager);
    }

    /**
     * An existing channel is reused as is, so user changes to its settings survive. Below Android
     * O it returns null, and the builder then gets no channel id.
     */
    private static String lessonChannel(final Context context,
                                        final NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel("lessons");
            if (channel == null) {
                channel = new NotificationChannel("lessons",
                        context.getString(R.string.channel_lessons),
                        NotificationManager.IMPORTANCE_HIGH);

                // The lessons channel is high importance but silent, without vibration or lights.
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.enableLights(false);
                notificationManager.createNotificationChannel(channel);
            }
            return channel.getId();
        } else {
            return null;
        }
    }

    /**
     * Same pattern as lessonChannel, at low importance, for the tasks notification.
     */
    private static String taskChannel(final Context context,
                                      final NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel("tasks");
            if (channel == null) {
                channel = new NotificationChannel("tasks",
                        context.getString(R.string.channel_tasks),
                        NotificationManager.IMPORTANCE_LOW);

                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.enableLights(false);
                notificationManager.createNotificationChannel(channel);
            }
            return channel.getId();
        } else {
            return null;
        }
    }

    /**
     * Same pattern as taskChannel, for the exams notification.
     */
    private static String examChannel(final Context context,
                                      final NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel("exams");
            if (channel == null) {
                channel = new NotificationChannel("exams",
                        context.getString(R.string.channel_exams),
                        NotificationManager.IMPORTANCE_LOW);

                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.enableLights(false);
                notificationManager.createNotificationChannel(channel);
            }
            return channel.getId();
        } else {
            return null;
        }
    }

    /**
     * Copies the parcelable's written form into a byte array, then recycles the Parcel, which is
     * no longer needed once the bytes exist.
     */
    private static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * Inverse of marshall: the creator reads the fields back in the order writeToParcel wrote
     * them.
     */
    private static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = unmarshall(bytes);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }

    /**
     * Returns a pooled Parcel filled with the given bytes; the caller must recycle it, as the
     * generic unmarshall does.
     */
    private static Parcel unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0); // rewind before reading
        return parcel;
    }
}
