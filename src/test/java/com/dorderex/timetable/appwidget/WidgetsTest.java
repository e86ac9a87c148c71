/*
 * Robolectric tests that drive the home-screen widget providers as a launcher would. place binds a
 * widget id with a minimum height, launcherUpdate broadcasts APPWIDGET_UPDATE, and shown returns
 * the view that ShadowAppWidgetManager holds once the main looper and the update threads have
 * settled. rows binds WidgetFactoryService and inflates every RemoteViews row, and tapRow puts
 * those rows in the widget's ListView and clicks one to capture the started activity. Data goes
 * through TimetableProviderCUD, so the tests also check which saves refresh which widgets. setUp
 * pins the local time to about 10:00 and starts each test with a fresh database and every weekday
 * enabled.
 */
package com.dorderex.timetable.appwidget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.dorderex.timetable.data.TestDatabase;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.modules.legacy.appwidget.R;
import com.dorderex.timetable.settings.GeneralFragment;
import com.dorderex.timetable.settings.TimetablePreferenceActivity;
import com.dorderex.timetable.ui.MainActivity;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The home-screen widgets under Robolectric: its AppWidgetManager stands in for the launcher, and
 * the list rows come from the bound WidgetFactoryService, as a launcher gets them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * One day in milliseconds, used for the clock pinning and for holiday ranges.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Id of the active timetable found in setUp; every lesson, task and holiday created here
     * belongs to it.
     */
    private String tt;
    private TimeZone savedZone;
    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager launcher;
    /**
     * Widget ids handed out by place, starting at 1 in each test.
     */
    private int nextId = 1;

    @Before
    public void setUp() throws Exception {
        // The local clock is pinned to about 10:00 today, so "the current lesson" is known at any
        // real hour.
        savedZone = TimeZone.getDefault();
        // floorMod gives the milliseconds since UTC midnight, so the offset moves local time to
        // 10:00. Example: at 15:00 UTC the offset is -5 h.
        long offset = 10 * 3600_000L - Math.floorMod(System.currentTimeMillis(), DAY);
        // Keeps the offset above -12 h. Example: at 23:00 UTC the offset -13 h becomes +11 h,
        // which still gives local 10:00 on the next UTC day.
        if (offset <= -12 * 3600_000L) offset += DAY;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));

        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // All seven days are enabled so that today is always shown.
        prefs.edit()
                .putStringSet("enableddays", new HashSet<>(Arrays.asList("0", "1", "2", "3", "4", "5", "6")))
                .commit();
        // A fresh database; opening it makes the default timetable, which becomes the active one.
        TestDatabase.reset();
        // Called only for its side effect on the database; the result is ignored.
        TimeUtil.isHoliday(app, Calendar.getInstance(), "");
        tt = TimetableProviderQueries.getActiveTimetableId(app);
        // Flushes whatever the database setup posted before the launcher shadow is taken.
        runMainLooper();
        launcher = shadowOf(AppWidgetManager.getInstance(app));
        // A new view per update, so every refresh can be told apart.
        launcher.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @After
    public void tearDown() throws Exception {
        // Restores the saved zone, so later tests see the real clock again.
        TestDatabase.reset();
        TimeZone.setDefault(savedZone);
    }

    // Job 1: the timetable widget, big and small.
    @Test
    public void timetableWidget_showsDay_highlightsCurrent_switchesDay_opensLessonAndNewTask() throws Exception {
        // A two-week cycle gives the big widget's title a week suffix, which the assertion below
        // expects.
        prefs.edit().putString("weekcycle", "2").putString("currentweek", "1").commit();
        int today = today();
        // Times are minutes after midnight: 480 is 8:00, 570 is 9:30 and 660 is 11:00.
        lesson("Maths", today, 480, 540);
        lesson("Physics", today, 570, 630);
        lesson("History", today, 660, 720);
        lesson("Biology", (today + 1) % 7, 480, 540);

        // The 180 dp widget gets the big frame with a title, and the 40 dp widget gets the small
        // frame with an empty title.
        int big = place(TimetableWidgetProvider.class, 180);
        int small = place(SmallTimetableWidgetProvider.class, 40);
        View bigView = launcherUpdate(TimetableWidgetProvider.class, big);
        View smallView = launcherUpdate(SmallTimetableWidgetProvider.class, small);

        String dayName = TimeUtil.getStringForDay(today, Calendar.LONG);
        String title = text(bigView, R.id.widget_title);
        assertTrue(title, title.startsWith(dayName + " (Week "));
        assertEquals("", text(smallView, R.id.widget_title));
        assertEquals(View.VISIBLE, smallView.findViewById(R.id.widget_icon2).getVisibility());

        List<View> rows = rows(TimetableWidgetProvider.class);
        assertEquals(Arrays.asList("Maths", "Physics", "History"), titles(rows));
        assertTrue(text(rows.get(1), R.id.widget_item_date).contains("9:30"));
        assertEquals(Color.TRANSPARENT, background(rows.get(0), R.id.widget_item));
        // With the clock at about 10:00, only Physics (9:30 to 10:30) is the current lesson, so
        // only its row has a background colour.
        assertNotEquals(Color.TRANSPARENT, background(rows.get(1), R.id.widget_item));
        assertEquals(Color.TRANSPARENT, background(rows.get(2), R.id.widget_item));

        // Tapping a lesson opens it in MainActivity.
        Intent opened = tapRow(bigView, rows, 1);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("navigation", 0));
        assertEquals("Physics", UiUtil.getLesson(opened.getExtras()).getSubject());

        // "New task" opens task creation.
        bigView.findViewById(R.id.widget_icon1).performClick();
        Intent newTask = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), newTask.getComponent().getClassName());
        assertTrue(newTask.getBooleanExtra("addtask", false));

        // The next-day button switches both lesson widgets to tomorrow, and back again.
        String tomorrow = TimeUtil.getStringForDay((today + 1) % 7, Calendar.LONG);
        // A click on the big widget's button also changes the small widget, and the button then
        // shows the change-back icon.
        bigView.findViewById(R.id.widget_icon2).performClick();
        bigView = shown(big);
        smallView = shown(small);
        assertTrue(text(bigView, R.id.widget_title).startsWith(tomorrow + " ("));
        assertEquals(R.drawable.ic_action_changeday_last, icon(bigView, R.id.widget_icon2));
        assertEquals(R.drawable.ic_action_changeday_last, icon(smallView, R.id.widget_icon2));
        rows = rows(SmallTimetableWidgetProvider.class);
        assertEquals(Arrays.asList("Biology"), titles(rows));
        // Biology is on tomorrow, so it is not the current lesson and has no highlight.
        assertEquals(Color.TRANSPARENT, background(rows.get(0), R.id.widget_item));

        // The small widget's button brings both widgets back to today, with the big one listing
        // its three lessons again.
        smallView.findViewById(R.id.widget_icon2).performClick();
        assertTrue(text(shown(big), R.id.widget_title).startsWith(dayName + " ("));
        assertEquals(3, rows(TimetableWidgetProvider.class).size());
    }

    // Job 1: on a lesson-free day or a holiday the small widget says so.
    @Test
    public void smallTimetableWidget_saysNoLessons_holiday_termStart_notGoing() throws Exception {
        int small = place(SmallTimetableWidgetProvider.class, 40);
        View view = launcherUpdate(SmallTimetableWidgetProvider.class, small);
        // With no lessons at all, the empty view shows the no-lessons text and the factory gives
        // no rows.
        assertEquals("No lessons on this day", text(view, R.id.widget_empty));
        assertTrue(rows(SmallTimetableWidgetProvider.class).isEmpty());

        // Saving a holiday refreshes the lesson widgets; its lessons are hidden.
        lesson("Maths", today(), 480, 540);
        // The holiday runs from a day before now to a day after, so it covers today.
        long now = System.currentTimeMillis();
        TimetableProviderCUD.createHoliday(app, new Holiday(0, null, tt, "Summer break", now - DAY, now + DAY));
        // No update is broadcast here; the view read is the one refreshed by saving the holiday.
        view = shown(small);
        assertEquals("Summer break", text(view, R.id.widget_empty));
        assertTrue(rows(SmallTimetableWidgetProvider.class).isEmpty());

        // A term start holiday (start 0) reads as "not started yet".
        TimetableProviderCUD.deleteHoliday(app, holidayNamed("Summer break"));
        TimetableProviderCUD.createHoliday(app, new Holiday(0, null, tt, "Term", 0, now + DAY));
        assertEquals("The term has not started yet", text(shown(small), R.id.widget_empty));

        // A day the user is not going (dashboard's no_school_date) shows no lessons either.
        TimetableProviderCUD.deleteHoliday(app, holidayNamed("Term"));
        // With the clock at about 10:00, now plus 12 h is about 22:00 on the same local day.
        prefs.edit().putLong("no_school_date", now + DAY / 2).commit();
        // Here the test broadcasts the update itself instead of relying on a refresh from the
        // preference write.
        view = launcherUpdate(SmallTimetableWidgetProvider.class, small);
        assertEquals("No school for you on this day", text(view, R.id.widget_empty));
        assertTrue(rows(SmallTimetableWidgetProvider.class).isEmpty());
    }

    // Rule: a disabled today shows the next enabled day, and the size follows the minimum height.
    @Test
    public void timetableWidget_nextEnabledDay_andSizeByMinHeight() throws Exception {
        int today = today();
        // Two days ahead is the only enabled day, so today's Maths must not appear.
        int next = (today + 2) % 7;
        prefs.edit().putStringSet("enableddays", new HashSet<>(Arrays.asList(Integer.toString(next)))).commit();
        lesson("Maths", today, 480, 540);
        lesson("Chemistry", next, 480, 540);

        // The test puts the size boundary between 110 and 111 dp.
        int id = place(TimetableWidgetProvider.class, 110);
        View view = launcherUpdate(TimetableWidgetProvider.class, id);
        // 110 dp is still the small frame, which has no title.
        assertEquals("", text(view, R.id.widget_title));
        assertEquals(Arrays.asList("Chemistry"), titles(rows(TimetableWidgetProvider.class)));

        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 111);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        // The options-changed broadcast makes the provider redraw at the new size, and the title
        // then reads only the day name.
        Intent changed = new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(app, TimetableWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
        app.sendBroadcast(changed);
        assertEquals(TimeUtil.getStringForDay(next, Calendar.LONG), text(shown(id), R.id.widget_title));
    }

    // Job 2: the tasks widget, big and small.
    @Test
    public void tasksWidget_listsUndoneTasksAndExams_emptyText_opensTask() throws Exception {
        int big = place(TasksWidgetProvider.class, 180);
        int small = place(SmallTasksWidgetProvider.class, 40);
        View bigView = launcherUpdate(TasksWidgetProvider.class, big);
        View smallView = launcherUpdate(SmallTasksWidgetProvider.class, small);
        assertEquals("Tasks", text(bigView, R.id.widget_title));
        assertEquals("", text(smallView, R.id.widget_title));
        assertEquals("No open tasks", text(smallView, R.id.widget_empty));
        // The task widgets hide the day-switch button.
        assertEquals(View.GONE, bigView.findViewById(R.id.widget_icon2).getVisibility());
        assertTrue(rows(TasksWidgetProvider.class).isEmpty());

        // Saving tasks refreshes the task widgets.
        task("Essay", 0, 3, false);
        task("Algebra test", 1, 20, false);
        task("Old essay", 0, 1, true);
        // Java evaluates the old bigView before the assignment, so this both checks that the view
        // was replaced and keeps the new one.
        assertNotSame(bigView, bigView = shown(big));
        assertNotSame(smallView, shown(small));
        List<View> rows = rows(SmallTasksWidgetProvider.class);
        assertEquals(Arrays.asList("Essay", "Algebra test"), titles(rows));
        // A task due in 3 days shows a count and a unit rather than a date.
        assertEquals("3", text(rows.get(0), R.id.widget_item_date));
        assertEquals("days", text(rows.get(0), R.id.widget_item_day));
        Calendar exam = dueDate(20);
        // The exam 20 days away shows the day of the month and the short month name.
        assertEquals(exam.get(Calendar.DAY_OF_MONTH) + " "
                        + exam.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()),
                text(rows.get(1), R.id.widget_item_date));
        assertEquals(Color.TRANSPARENT, background(rows.get(0), R.id.widget_item));
        // The type-1 row ("Algebra test") is highlighted and the type-0 essay is not.
        assertNotEquals(Color.TRANSPARENT, background(rows.get(1), R.id.widget_item));

        // Tapping a row opens that task or exam.
        Intent opened = tapRow(bigView, rows, 1);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Algebra test", UiUtil.getTask(opened.getExtras()).getName());
        opened = tapRow(bigView, rows, 0);
        // Task rows carry navigation extra 3, where lesson rows carry 1.
        assertEquals(3, opened.getIntExtra("navigation", 0));
        assertEquals("Essay", UiUtil.getTask(opened.getExtras()).getName());
    }

    // Job 3: data, theme and transparency changes refresh the widgets.
    @Test
    public void dataThemeAndTransparencyChanges_refreshWidgets() throws Exception {
        int lessons = place(TimetableWidgetProvider.class, 180);
        int tasks = place(TasksWidgetProvider.class, 180);
        View lessonView = launcherUpdate(TimetableWidgetProvider.class, lessons);
        View taskView = launcherUpdate(TasksWidgetProvider.class, tasks);
        // The default day theme uses the day layout.
        assertEquals(R.layout.appwidget_with_top_header_day, lessonView.getSourceLayoutResId());

        // A lesson saved through the CUD refreshes the lesson widget and its list.
        lesson("Art", today(), 660, 720);
        assertNotSame(lessonView, lessonView = shown(lessons));
        // A lesson save leaves the task widget's view untouched.
        assertSame(taskView, shown(tasks));
        assertEquals(Arrays.asList("Art"), titles(rows(TimetableWidgetProvider.class)));

        // Theme and transparency, chosen in the settings screen.
        Intent intent = new Intent(app, TimetablePreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GeneralFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        Activity settings = Robolectric.buildActivity(TimetablePreferenceActivity.class, intent).setup().get();
        runMainLooper();
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        ((ListPreference) general.findPreference("themewidget")).setValue("dark");
        ((ListPreference) general.findPreference("themewidget_transparency")).setValue("50");
        for (View v : Arrays.asList(shown(lessons), shown(tasks))) {
            assertEquals(R.layout.appwidget_with_top_header_night, v.getSourceLayoutResId());
            // Transparency 50 gives alpha 127 on the night background colour.
            assertEquals(Color.argb(127, 0x21, 0x21, 0x21), background(v, R.id.widget_root));
        }
        // Highlighted rows: alpha + 64 up to 80 % opacity, above it the fixed highlight colour.
        task("Final exam", 1, 2, false);
        View row = rows(TasksWidgetProvider.class).get(0);
        assertEquals(R.layout.appwidget_listitem_night, row.getSourceLayoutResId());
        // 127 + 64 = 191, below 80 % of 255 (204), so the row keeps the theme colour at alpha 191.
        assertEquals(Color.argb(191, 0x21, 0x21, 0x21), background(row, R.id.widget_item));
        // At 100 the alpha is 255, above 204, so the row takes the fixed night highlight colour.
        prefs.edit().putString("themewidget_transparency", "100").commit();
        assertEquals(app.getColor(R.color.widget_highlight_night),
                background(rows(TasksWidgetProvider.class).get(0), R.id.widget_item));
    }

    // The service falls back to the lesson rows when the provider extra is missing.
    @Test
    public void factoryService_withoutProvider_fallsBackToLessons() throws Exception {
        // Passing null leaves out the provider extra, and the factory still lists the lesson.
        lesson("Music", today(), 480, 540);
        assertEquals(Arrays.asList("Music"), titles(rows(null)));
    }

    // --- the launcher's side ---

    private int place(Class<?> provider, int minHeightDp) {
        int id = nextId++;
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeightDp);
        // The minimum height in the options decides the frame the provider picks.
        AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(id, new ComponentName(app, provider), options);
        return id;
    }

    /** Sends APPWIDGET_UPDATE to the provider, as the launcher does, and returns the new view. */
    private View launcherUpdate(Class<?> provider, int id) throws InterruptedException {
        // Widget views are recreated on every update, so a view different from this one proves
        // that an update happened.
        View old = launcher.getViewFor(id);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        View view = shown(id);
        assertNotSame(old, view);
        return view;
    }

    /** What the widget shows once every update under way is done. */
    private View shown(int id) throws InterruptedException {
        // Settles pending work first, so the view returned is the latest one.
        runMainLooper();
        return launcher.getViewFor(id);
    }

    /**
     * Runs the main looper one task at a time, each after the widget update threads
     * (WidgetUtils.async) are done: Robolectric's resources are not safe to use from two threads
     * at once.
     */
    private static void runMainLooper() throws InterruptedException {
        awaitUpdateThreads();
        // One task at a time, with the update threads joined between tasks, so that no two threads
        // use the resources at once.
        while (!shadowOf(getMainLooper()).isIdle()) {
            shadowOf(getMainLooper()).runOneTask();
            awaitUpdateThreads();
        }
    }

    private static void awaitUpdateThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Update threads are recognised by a Thread class from the kotlin.concurrent package;
            // each gets up to 10 seconds, and one still running after that is left as it is.
            if (thread.getClass().getName().startsWith("kotlin.concurrent.")) thread.join(10_000);
        }
    }

    /** The list rows as a launcher gets them: bind the service, load, and inflate each row. */
    private List<View> rows(Class<?> provider) throws Exception {
        runMainLooper();
        // A new nanoTime extra on each call keeps the factory from serving rows loaded earlier.
        Intent intent = new Intent(app, WidgetFactoryService.class).putExtra("update-time", System.nanoTime());
        if (provider != null) intent.putExtra("timetable.EXTRA_WIDGET_PROVIDER", provider.getName());
        // The intent's own URI as its data makes intents that differ only in extras unequal under
        // filterEquals.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        WidgetFactoryService service = Robolectric.buildService(WidgetFactoryService.class, intent).create().get();
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(intent));
        // Loads the data before the count and the rows are read.
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        FrameLayout parent = new FrameLayout(app);
        for (int i = 0; i < factory.getCount(); i++) {
            // apply inflates each RemoteViews row into a real view, as a launcher would.
            rows.add(factory.getViewAt(i).apply(app, parent));
        }
        return rows;
    }

    /** Puts the rows into the widget's list and taps one; returns the activity it starts. */
    private Intent tapRow(View widget, List<View> rows, int position) {
        ListView list = widget.findViewById(R.id.widget_list);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int i) { return rows.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View convert, ViewGroup parent) { return rows.get(i); }
        });
        // Measure and layout create the child views, so getChildAt(position) finds the row; the
        // 2000 px height leaves room for every row in these tests.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 2000);
        // The click goes through the list's item-click handling; the activity it starts is then
        // taken from the application shadow.
        list.performItemClick(list.getChildAt(position), position, position);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", started);
        return started;
    }

    // --- data through the app's own CUD ---

    private static int today() {
        // Weekday with Sunday as 0, the same numbering the lessons use.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    private void lesson(String subject, int day, int start, int end) {
        // start and end are minutes after midnight, the values the timetable tests pass in.
        TimetableProviderCUD.createLesson(app, new Lesson(0, null, tt, subject, "", Color.BLUE,
                0, day, 1, start, end, "B12", "Lecture", "Mr Smith"));
    }

    private static Calendar dueDate(int inDays) {
        // Midnight UTC today plus inDays, the due-date form stored for tasks.
        Calendar cal = TimeUtil.getUTCCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, inDays);
        return cal;
    }

    private void task(String name, int type, int inDays, boolean done) {
        TimetableProviderCUD.createTask(app, new Task(0, null, tt, type, name,
                dueDate(inDays).getTimeInMillis(), done, "Maths", Color.GREEN, "", ""));
    }

    private Holiday holidayNamed(String name) {
        // Finds the holiday covering now and checks its name before it is returned for deletion.
        Holiday holiday = TimeUtil.isHoliday(app, Calendar.getInstance(), tt);
        assertNotNull(holiday);
        assertEquals(name, holiday.getName());
        return holiday;
    }

    // --- view reading ---

    private static String text(View root, int id) {
        CharSequence text = ((TextView) root.findViewById(id)).getText();
        // Returns null when the TextView has no text at all.
        return text == null ? null : text.toString();
    }

    private static List<String> titles(List<View> rows) {
        List<String> titles = new ArrayList<>();
        for (View row : rows) titles.add(text(row, R.id.widget_item_title));
        return titles;
    }

    private static int icon(View root, int id) {
        // The resource id is read from the drawable's Robolectric shadow.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int background(View root, int id) {
        // Throws ClassCastException when the background is not a ColorDrawable.
        return ((ColorDrawable) root.findViewById(id).getBackground()).getColor();
    }
}
