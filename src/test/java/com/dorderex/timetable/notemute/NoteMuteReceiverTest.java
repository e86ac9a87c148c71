/*
 * Exercises NoteMuteReceiver's alarm chain under Robolectric against the real clock. Each test
 * stores preferences and inserts lessons or tasks through the provider helpers. It then calls
 * initialize, or fires an already scheduled alarm that it picks from the ShadowAlarmManager by
 * intent action. Finally it checks the notifications, the ringer mode, the stream volume and the
 * alarms set next. Handling one alarm schedules the next, so tests fire them in chain order, for
 * example notification, then automute, then lessonend. awayFromMidnight and freshDatabase are
 * public static, so TimetableDashClockExtensionTest reuses them for the same clock and database
 * guarantees.
 */
package com.dorderex.timetable.notemute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.ui.MainActivity;
import com.dorderex.timetable.ui.TaskEditActivity;
import com.dorderex.timetable.utils.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteMuteReceiverTest {
    /**
     * Action of the receiver's date-change alarm. The alarm scheduled after the first one fires is
     * compared with it.
     */
    private static final String DATE_CHANGED = "com.dorderex.intent.action.DATE_CHANGED";

    private Application app;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private AudioManager audio;
    /**
     * Taken once in setUp. Lessons start in its minute, and the expected times are derived from
     * it.
     */
    private Calendar now;

    @Before
    public void setUp() throws Exception {
        awayFromMidnight();
        freshDatabase();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        audio = app.getSystemService(AudioManager.class);
        now = Calendar.getInstance();
        // The app has run before: its database and default timetable exist.
        TimetableProviderQueries.getLessonCount(app, TimetableProviderQueries.getActiveTimetableId(app));
        idle();
    }

    // Job 1
    @Test
    public void lessonAlarmPostsLessonNotificationWithNewTaskAction() {
        // Only lesson notifications are on. fire throws if inserting the lesson left no
        // notification alarm scheduled.
        prefs.edit().putBoolean("notification_lessons", true).commit();
        createLessonNow("101", "Lecture", "Mr Smith");

        fire("notification");

        // 21421 is the lesson notification id; job 4 checks that the same id gets cancelled.
        Notification n = notifications.getNotification(21421);
        assertNotNull(n);
        assertEquals("lessons", n.getChannelId());
        assertEquals("Biology", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text joins type, room and teacher in that order.
        assertEquals("Lecture in room 101 with Mr Smith",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // when is the lesson's start: the current minute, with seconds and milliseconds cleared.
        assertEquals(startToday(), n.when);
        assertEquals(1, n.actions.length);
        assertEquals("New task", n.actions[0].title.toString());

        // The action's PendingIntent targets MainActivity; starting MainActivity with that intent
        // must go on to TaskEditActivity.
        Intent tap = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TaskEditActivity.class.getName(), started.getComponent().getClassName());
    }

    // Job 2
    @Test
    public void autoMuteSilencesAtLessonAndRestoresAtLessonEnd() {
        // Policy access is granted because without it the ringer is left alone, as
        // autoMuteWithoutAccessLeavesRinger shows.
        prefs.edit().putBoolean("automute", true).putString("mutemode", "vibrate").commit();
        notifications.setNotificationPolicyAccessGranted(true);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        createLessonNow("101", "", "");

        // Fired in the order the chain schedules them; find throws if a step has not left the next
        // alarm in place.
        fire("notification");
        fire("automute");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Music is muted as well: it is 5 before the lesson, 0 during it, and 5 again after
        // lessonend. So the earlier level is restored, not a default one.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        fire("lessonend");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // Job 3
    @Test
    public void taskExamAlarmShowsDueCounts() {
        prefs.edit().putBoolean("notification_tasks", true)
                .putBoolean("notification_exams", true).commit();
        // Three type 0 tasks fall due today, tomorrow and in ten days, and one type 1 task in
        // three days. The expected counts are 2 tasks and 1 exam, so one type 0 task falls outside
        // the count.
        createTask(0, 0);
        createTask(0, 1);
        createTask(0, 10);
        createTask(1, 3);
        // The tasks exist before initialize, which schedules the taskexam alarm fired below.
        NoteMuteReceiver.initialize(app, "test", true);
        idle();

        fire("taskexam");

        // 21432 and 21443 are the ids of the tasks and exams notifications, each on its own
        // channel.
        Notification tasks = notifications.getNotification(21432);
        assertEquals("tasks", tasks.getChannelId());
        assertEquals("Upcoming tasks: 2", tasks.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification exams = notifications.getNotification(21443);
        assertEquals("exams", exams.getChannelId());
        assertEquals("Upcoming exams: 1", exams.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    // Job 4
    @Test
    public void everyFeatureOffCancelsAlarmsAndNotification() {
        prefs.edit().putBoolean("notification_lessons", true).commit();
        createLessonNow("101", "Lecture", "Mr Smith");
        fire("notification");
        assertNotNull(notifications.getNotification(21421));

        // Turning off the only enabled feature and re-initializing must clear every alarm and the
        // posted lesson notification.
        prefs.edit().putBoolean("notification_lessons", false).commit();
        NoteMuteReceiver.initialize(app, "test", true);
        idle();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(notifications.getNotification(21421));
    }

    // Job 5
    @Test
    public void dateChangeAlarmRefreshesWidgetsAndSetsItselfAgain() {
        // Scheduled for the next local midnight.
        NoteMuteReceiver.startDateChangeAlarm(app);
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(nextMidnight(), alarm.getTriggerAtMs());

        // Only broadcasts sent after this point are counted, so earlier widget updates are
        // ignored.
        int before = shadowOf(app).getBroadcastIntents().size();
        alarms.fireAlarm(alarm);
        idle();

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        List<String> providers = new ArrayList<>();
        for (Intent intent : broadcasts.subList(before, broadcasts.size())) {
            if ("timetable.ACTION_APPWIDGET_MANUAL_UPDATE".equals(intent.getAction())) {
                providers.add(intent.getStringExtra("timetable.EXTRA_WIDGET_PROVIDER"));
            }
        }
        // Four manual widget-update broadcasts, each naming a provider in its extra.
        assertEquals(4, providers.size());
        List<ScheduledAlarm> next = alarms.getScheduledAlarms();
        // Exactly one alarm remains: the date-change alarm again, set for the following midnight.
        assertEquals(1, next.size());
        assertEquals(DATE_CHANGED, shadowOf(next.get(0).operation).getSavedIntent().getAction());
        assertEquals(nextMidnight(), next.get(0).getTriggerAtMs());
    }

    // NoteMuteService's empty-day branch (time < notificationEmptytime): the taskexam alarm
    // firing at the empty-day time must not set the same, already passed, time again.
    @Test
    public void taskExamAtEmptyDayTimeMovesToNextDay() {
        // The empty-day time is set to the current minute, for example 14:05 stored as "845". The
        // taskexam alarm is therefore due now and can be fired in this test.
        prefs.edit().putBoolean("notification_tasks", true)
                .putString("notification_emptytime", Integer.toString(minutes(now))).commit();
        NoteMuteReceiver.initialize(app, "test", true);
        idle();

        fire("taskexam");

        ScheduledAlarm next = find("taskexam");
        // After firing, the rescheduled alarm must lie in the future, not at the minute that just
        // passed.
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis());
    }

    // A day without lessons and no gap after the last lesson: the taskexam alarm comes at the
    // empty-day time, today or tomorrow.
    @Test
    public void taskExamOnADayWithoutLessonsWithNoTasksGapComesAtTheEmptyDayTime() {
        // There are no lessons and no gap after the last lesson. No empty-day time is stored, and
        // the alarm is expected at 720 minutes, which is 12:00.
        prefs.edit().putBoolean("notification_tasks", true)
                .putString("notification_tasksgap", "0").commit();
        NoteMuteReceiver.initialize(app, "test", true);
        idle();

        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(find("taskexam").getTriggerAtMs());
        assertEquals(720, minutes(at));
        // Less than a day ahead means today's 12:00 if it has not passed yet, otherwise
        // tomorrow's.
        assertTrue(at.getTimeInMillis() - System.currentTimeMillis() < AlarmManager.INTERVAL_DAY);
    }

    // Settings changes during a muted lesson: a restart keeps the end alarm with the saved ringer;
    // turning auto-mute off fires it at once.
    @Test
    public void settingsChangeDuringMutedLessonKeepsOrRestoresRinger() {
        // No mutemode is stored, and the ringer goes to silent, so silent is the mode used in that
        // case.
        prefs.edit().putBoolean("automute", true).commit();
        notifications.setNotificationPolicyAccessGranted(true);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        createLessonNow("101", "", "");
        fire("notification");
        fire("automute");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // Re-initializing during the lesson keeps the lessonend alarm and leaves the ringer muted.
        NoteMuteReceiver.initialize(app, "test", true);
        idle();
        assertNotNull(find("lessonend"));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // With auto-mute off, initialize restores the normal ringer at once and leaves no alarm
        // scheduled.
        prefs.edit().putBoolean("automute", false).commit();
        NoteMuteReceiver.initialize(app, "test", true);
        idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    // Without Do Not Disturb access nothing is muted, and lesson end restores nothing.
    @Test
    public void autoMuteWithoutAccessLeavesRinger() {
        prefs.edit().putBoolean("automute", true).commit();
        notifications.setNotificationPolicyAccessGranted(false);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        createLessonNow("101", "", "");

        fire("notification");
        fire("automute");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // The lessonend intent carries no ringermode extra, so there is no saved mode to restore.
        assertFalse(shadowOf(find("lessonend").operation).getSavedIntent().hasExtra("ringermode"));
    }

    private void createLessonNow(String room, String type, String teacher) {
        // Start in minutes of the day, lasting three minutes, on today's weekday (Calendar's
        // Sunday, 1, becomes 0).
        int start = minutes(now);
        TimetableProviderCUD.createLesson(app, new Lesson(0, null,
                TimetableProviderQueries.getActiveTimetableId(app), "Biology", "Bio", 0xff4caf50,
                0, now.get(Calendar.DAY_OF_WEEK) - 1, 1, start, start + 3, room, type, teacher));
        idle();
    }

    /**
     * The due date is today's UTC date at time 0 plus daysAhead days. Type 0 is counted as a task
     * and type 1 as an exam in taskExamAlarmShowsDueCounts.
     */
    private void createTask(int type, int daysAhead) {
        Calendar date = TimeUtil.getUTCCalendar();
        TimeUtil.setCalToTime(date, 0);
        date.add(Calendar.DAY_OF_YEAR, daysAhead);
        TimetableProviderCUD.createTask(app, new Task(0, null,
                TimetableProviderQueries.getActiveTimetableId(app), type, "Task " + daysAhead,
                date.getTimeInMillis(), false, "Biology", 0, "", ""));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries this action, skipping alarms
     * set without one. It throws, naming the action, when none matches.
     */
    private ScheduledAlarm find(String action) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null
                    && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        throw new AssertionError("no " + action + " alarm");
    }

    /**
     * Firing runs the receiver; idling lets the main-looper work it posted finish before
     * assertions.
     */
    private void fire(String action) {
        alarms.fireAlarm(find(action));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Start of the current minute, the expected time of the lesson notification.
     */
    private long startToday() {
        Calendar start = (Calendar) now.clone();
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start.getTimeInMillis();
    }

    /**
     * For example, at 14:05 on a Monday this gives Tuesday 00:00:00.000 local time.
     */
    private long nextMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        return midnight.getTimeInMillis();
    }

    /**
     * For example, 9:30 gives 9 × 60 + 30 = 570.
     */
    private static int minutes(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /** The database holder is a static singleton; each test starts from a fresh file. */
    public static void freshDatabase() throws Exception {
        // The holder keeps its instance in a private static field, reached by reflection.
        Field field = Class.forName("com.dorderex.timetable.data.TimetableDatabase")
                .getDeclaredField("database");
        field.setAccessible(true);
        Object database = field.get(null);
        // The open helper is closed before the reference is cleared, so the next access builds a
        // new holder and no open connection is left behind.
        if (database != null) {
            Field helper = database.getClass().getDeclaredField("helper");
            helper.setAccessible(true);
            ((SupportSQLiteOpenHelper) helper.get(database)).close();
        }
        field.set(null, null);
    }

    /**
     * The code reads the real clock; lessons here start in the current minute, so a test never
     * runs across midnight or in its first minute.
     */
    public static void awayFromMidnight() throws InterruptedException {
        Calendar c = Calendar.getInstance();
        // Milliseconds since local midnight; for example, 23:57:00.000 gives 86,220,000.
        long ofDay = ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60
                + c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);
        long day = 24 * 60 * 60 * 1000L;
        // In the day's last five minutes, a three-minute lesson starting now could cross midnight.
        // From 23:57 the sleep is 180,000 + 61,000 ms, landing at 00:01:01.
        if (ofDay > day - 5 * 60 * 1000L) {
            Thread.sleep(day - ofDay + 61 * 1000L);
        } else if (ofDay < 61 * 1000L) {
            // In the first 61 seconds, sleeps until 00:01:01, so the test never starts in the
            // day's first minute.
            Thread.sleep(61 * 1000L - ofDay);
        }
    }
}
