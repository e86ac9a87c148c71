/*
 * Robolectric tests drive MainActivity through the real application, content provider and
 * fragments, covering the dashboard cards, drawer navigation, detail mode, search, timetable
 * management, undo bars, launch intents and start preferences. Before each test the static
 * database holder is emptied through reflection; the first query then builds a fresh database with
 * its default active timetable, and that id is kept. Tests write rows straight through
 * TimetableProviderCUD, start the activity with start(), and call settle() after each action so
 * loader threads can deliver and the main looper can run. The helpers find dashboard cards by
 * adapter id, gather views by type, confirm the latest dialog and build swipe gestures.
 */
package com.dorderex.timetable.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderContract;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.data.model.Timetable;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.settings.TimetablePreferenceActivity;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * MainActivity and the dashboard through the real TimetableApp, provider and fragments.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Milliseconds in a day, used to place tasks and holidays a whole number of days after
     * today().
     */
    private static final long DAY = 24 * 3600000L;

    private Application app;
    private String timetableId;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Dropping any leftover holder first means this test never reuses a database opened by an
        // earlier test class.
        resetDatabase();
        app = RuntimeEnvironment.getApplication();
        // The first query creates the database and the active default timetable.
        TimetableProviderQueries.getLessonCount(app, "");
        // Kept so tests can tell the original timetable from ones they create.
        timetableId = TimetableProviderQueries.getActiveTimetableId(app);
    }

    @After
    public void resetDatabase() throws Exception {
        // The database holder is a static singleton (package-private); each test starts afresh.
        Class<?> holder = Class.forName("com.dorderex.timetable.data.TimetableDatabase");
        Field field = holder.getDeclaredField("database");
        field.setAccessible(true);
        // The field is static, so it is read with a null receiver; it stays null while no database
        // is open.
        Object database = field.get(null);
        if (database != null) {
            Field helper = holder.getDeclaredField("helper");
            helper.setAccessible(true);
            ((SupportSQLiteOpenHelper) helper.get(database)).close();
        }
        // With the holder cleared, the next query opens and sets up a new database.
        field.set(null, null);
    }

    // Job 1
    @Test
    public void startsOnDashboardShowingTheCardsWhoseButtonsWork() {
        start(null);
        assertTrue(content() instanceof DashboardFragment);
        // Empty database: welcome and upcoming cards.
        assertEquals("[0, 9]", cardIds().toString());
        assertTrue(cardText(9).contains("0 overdue, 0 today, 0 tomorrow"));

        // A lesson now, one later today, a task today, an exam in 3 days, a holiday in 5 days,
        // and auto mute without access.
        int now = minuteOfDay();
        // Biology starts one minute after Maths ends (now + 60), and every time is capped at 1439,
        // the last minute of the day. For now = 600 that gives Maths 599 to 660 and Biology 661 to
        // 691.
        int nextStart = Math.min(1439, now + 61);
        lesson("Maths", Math.max(0, now - 1), Math.min(1439, now + 60), "R1");
        lesson("Biology", nextStart, Math.min(1439, nextStart + 30), "R2");
        TimetableProviderCUD.createTask(app, task("Essay", 0, today(), false));
        TimetableProviderCUD.createTask(app, task("Test", 1, today() + 3 * DAY, false));
        TimetableProviderCUD.createHoliday(app, new Holiday(0, null, timetableId, "Easter",
                today() + 5 * DAY, today() + 9 * DAY));
        // Automatic muting is switched on without notification policy access, which brings up the
        // card that asks for that permission.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automute", true).commit();
        ((TimetableContentFragment) content()).restartLoader();
        settle();

        assertEquals("[0, 4, 5, 7, 8, 9]", cardIds().toString());
        String current = cardText(4);
        assertTrue(current, current.contains("Maths") && current.contains("in R1"));
        // The current card shows a running time in hh:mm:ss form; (?s) lets . cross the line
        // breaks that cardText puts between text views.
        assertTrue(current, current.matches("(?s).*\\d\\d:\\d\\d:\\d\\d.*"));
        assertTrue(cardText(5).contains("Biology"));
        assertTrue(cardText(7).contains("Maths, Biology"));
        String upcoming = cardText(9);
        assertTrue(upcoming, upcoming.contains("Easter! starts at"));
        assertTrue(upcoming, upcoming.contains("0 overdue, 1 today, 0 tomorrow"));
        assertTrue(upcoming, upcoming.contains("Upcoming exams: 1"));

        // Each button must start its screen; assertStarted takes one recorded launch per call.
        card(0).findViewById(R.id.dashboard_welcome_newlesson).performClick();
        assertStarted(LessonEditActivity.class);
        card(0).findViewById(R.id.dashboard_welcome_settings).performClick();
        assertStarted(TimetablePreferenceActivity.class);
        card(4).findViewById(R.id.dashboard_current_newtask).performClick();
        assertEquals("Maths", UiUtil.getTask(assertStarted(TaskEditActivity.class).getExtras()).getSubject());
        card(8).findViewById(R.id.dashboard_auto_mute_permission).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Swiping the welcome card away leaves the "new" card in its place.
        swipe(list().getChildAt(0), 0.8f);
        assertEquals(150000, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt("version_for_card_display", -1));
        assertEquals(2L, (long) cardIds().get(0));

        // The subjects card opens the grid, and Back returns to the dashboard.
        card(7).findViewById(R.id.dashboard_subjects_content).performClick();
        settle();
        assertTrue(content() instanceof LessonGridFragment);
        activity.onBackPressed();
        settle();
        assertTrue(content() instanceof DashboardFragment);
    }

    // The dashboard's loader watches the provider only while the screen lives.
    @Test
    public void closingTheDashboardStopsItsLoaderWatchingTheProvider() {
        start(null);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // While the dashboard is alive, exactly one observer watches the provider's root URI; once
        // the activity is destroyed there are none.
        assertEquals(1, resolver.getContentObservers(TimetableProviderContract.CONTENT_URI).size());
        controller.pause().stop().destroy();
        assertTrue(resolver.getContentObservers(TimetableProviderContract.CONTENT_URI).isEmpty());
    }

    // Job 2
    @Test
    public void drawerSwitchesTheSixScreensAndOpensSettings() {
        start(null);
        int[] ids = {R.id.main_nav_dashboard, R.id.main_nav_timetable, R.id.main_nav_timetablegrid,
                R.id.main_nav_tasks, R.id.main_nav_exams, R.id.main_nav_holidays};
        Class<?>[] screens = {DashboardFragment.class, LessonPagerFragment.class,
                LessonGridFragment.class, TasksListFragment.class, TasksListFragment.class,
                HolidayListFragment.class};
        // Going from the last entry back to the first means every tap leaves the screen currently
        // shown, including the first tap away from the dashboard. Tasks and exams share one
        // fragment class and are told apart by their navigation index.
        for (int i = 5; i >= 0; i--) {
            drawer(ids[i]);
            assertEquals(screens[i], content().getClass());
            assertEquals(i, ((TimetableContentFragment) content()).getNavigationItem());
        }
        drawer(R.id.main_nav_settings);
        assertStarted(TimetablePreferenceActivity.class);
    }

    // Job 3
    @Test
    public void tappingAnItemShowsItsDetailAndUpClosesIt() {
        // A lesson from minute 0 to 1439 is current at any time of day, so the current-lesson card
        // is always there.
        Lesson maths = lesson("Maths", 0, 1439, "R1");
        start(null);
        card(4).findViewById(R.id.dashboard_current_content).performClick();
        settle();

        assertTrue(detail() instanceof LessonDetailFragment);
        assertEquals(maths.getSubject(), ((Lesson) activity.getSelectedObject()).getSubject());
        // On a phone the detail takes the whole screen, so the content container is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.main_content).getVisibility());
        // Detail mode survives recreation (rotation).
        activity = controller.recreate().get();
        settle();
        assertTrue(detail() instanceof LessonDetailFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.main_content).getVisibility());

        // Clicking every ImageButton in the detail view reaches its up button without needing its
        // id.
        for (ImageButton up : views(detail().getView(), ImageButton.class)) {
            up.performClick();
        }
        settle();
        assertNull(detail());
        assertNull(activity.getSelectedObject());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());
    }

    // Rule: on tablets (sw600dp) the detail shows beside the content, which stays.
    @Test
    @Config(qualifiers = "w960dp-h600dp")
    public void onTabletsTheDetailShowsBesideTheContent() {
        lesson("Maths", 0, 1439, "R1");
        start(null);
        assertTrue(activity.mTablet);
        card(4).findViewById(R.id.dashboard_current_content).performClick();
        settle();
        assertTrue(detail() instanceof LessonDetailFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        assertTrue(content() instanceof DashboardFragment);
    }

    // Job 4
    @Test
    public void searchListsTheMatchingLessonsOrTasks() {
        lesson("Maths", 480, 525, "R1");
        lesson("Biology", 540, 585, "R2");
        TimetableProviderCUD.createTask(app, task("Essay", 0, today(), false));
        start(null);

        // Starting search swaps the content for the lesson list; the query is set without
        // submitting, so the list filters as the text changes.
        assertTrue(activity.onSearchRequested());
        settle();
        assertTrue(content() instanceof LessonListFragment);
        SearchView searchView = views(activity.getWindow().getDecorView(), SearchView.class).get(0);
        searchView.setQuery("Bio", false);
        settle();
        ListAdapter lessons = ((LessonListFragment) content()).getListAdapter();
        assertEquals(1, lessons.getCount());
        assertEquals("Biology", ((Lesson) lessons.getItem(0)).getSubject());

        // Under homework, the same search lists tasks; Back ends search mode.
        activity.changeNavigation(3, false, false);
        activity.startSearchMode("Ess");
        settle();
        assertEquals(1, ((StickyListHeadersListView) content().getView()
                .findViewById(android.R.id.list)).getCount());
        activity.onBackPressed();
        settle();
        assertEquals(3, ((TimetableContentFragment) content()).getNavigationItem());
        assertEquals(app.getString(R.string.main_tasks), activity.getTitle().toString());
    }

    // Job 5
    @Test
    public void timetablesAreCreatedSwitchedMadeActiveAndDeleted() {
        start(null);
        // A new timetable with an empty name opens the edit dialog, and the typed name "Term 2" is
        // saved as a second timetable.
        activity.showTimetableEditDialog(new Timetable(0L, null, ""), false);
        answerDialog("Term 2");
        settle();
        List<Timetable> timetables = timetables();
        assertEquals(2, timetables.size());
        // The new timetable becomes the selected one, while the active one stays the original.
        String term2 = activity.getSelectedTimetableId();
        assertFalse(term2.equals(timetableId));
        assertEquals(timetableId, TimetableProviderQueries.getActiveTimetableId(app));

        // This menu action asks for confirmation before making the selected timetable the active
        // one.
        menu(R.id.main_timetable_make_active);
        answerDialog(null);
        assertEquals(term2, TimetableProviderQueries.getActiveTimetableId(app));

        // Switch back to the first one in the drawer, then delete it.
        drawer(timetableItem(false).getItemId());
        assertEquals(timetableId, activity.getSelectedTimetableId());
        menu(R.id.main_timetable_delete);
        answerDialog(null);
        settle();
        assertEquals(1, timetables().size());
        assertEquals(term2, activity.getSelectedTimetableId());
        assertEquals("Term 2 (active)", timetableItem(true).getTitle().toString());
    }

    // Job 6
    @Test
    public void deletingItemsShowsAnUndoThatRestoresThem() {
        Lesson maths = lesson("Maths", 480, 525, "R1");
        start(null);
        // Deleting through UiUtil removes the lesson at once and shows a snackbar whose action
        // restores it.
        UiUtil.deleteLesson(activity, Collections.singletonList(maths));
        settle();
        assertEquals(0, TimetableProviderQueries.getLessonCount(app, timetableId));
        TextView text = activity.findViewById(R.id.snackbar_text);
        assertEquals("Lessons deleted", text.getText().toString());

        activity.findViewById(R.id.snackbar_action).performClick();
        settle();
        assertEquals(1, TimetableProviderQueries.getLessonCount(app, timetableId));
    }

    // Job 7
    @Test
    public void intentsOpenTheirScreenAndItemAndShortcutsStartCreation() {
        Task essay = task("Essay", 0, today(), false);
        TimetableProviderCUD.createTask(app, essay);
        // An item intent for screen 3 opens the task list and shows the essay's detail.
        start(UiUtil.itemIntent(app, 3, essay));
        assertEquals(3, ((TimetableContentFragment) content()).getNavigationItem());
        assertTrue(detail() instanceof TaskDetailFragment);

        // A notification's "new task" for a lesson opens the lesson and task creation.
        Lesson maths = lesson("Maths", 480, 525, "R1");
        // The addtask extra opens the lesson's detail and also starts the task editor with the
        // lesson's subject.
        activity.onNewIntent(UiUtil.itemIntent(app, 1, maths).putExtra("addtask", true));
        settle();
        assertEquals(1, ((TimetableContentFragment) content()).getNavigationItem());
        assertTrue(detail() instanceof LessonDetailFragment);
        assertEquals("Maths", UiUtil.getTask(assertStarted(TaskEditActivity.class).getExtras()).getSubject());

        activity.onNewIntent(UiUtil.addTaskIntent(app));
        assertStarted(TaskEditActivity.class);
        // The exam shortcut starts the task editor with a draft of type 1.
        activity.onNewIntent(new Intent(MainActivity.ACTION_NEW_EXAM));
        assertEquals(1, UiUtil.getTask(assertStarted(TaskEditActivity.class).getExtras()).getType());
        activity.onNewIntent(new Intent(MainActivity.ACTION_NEW_LESSON));
        assertStarted(LessonEditActivity.class);
    }

    // Rules: the start view preference, and returning edits refresh the screen.
    @Test
    public void startViewPreferenceChoosesTheFirstScreen() {
        // The key is written exactly as the app reads it; "4" opens the exams screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("defaulstarttview", "4").commit();
        start(null);
        assertTrue(content() instanceof TasksListFragment);
        assertEquals(4, ((TimetableContentFragment) content()).getNavigationItem());
        assertEquals(app.getString(R.string.main_exams), activity.getTitle().toString());
    }

    // Rule: a term-end holiday today offers a new term, which becomes the active timetable.
    @Test
    public void newTermFromHolidayCardMakesTheNewTimetableActive() {
        lesson("Maths", 480, 525, "R1");
        // A holiday from today with no end date brings up the holiday card, and its new-term
        // button asks for a name.
        TimetableProviderCUD.createHoliday(app, new Holiday(0, null, timetableId, "Summer",
                today(), Long.MAX_VALUE));
        start(null);
        assertEquals("[0, 6, 9]", cardIds().toString());
        assertTrue(cardText(6).contains("Summer"));
        card(6).findViewById(R.id.dashboard_holiday_newterm).performClick();
        answerDialog("Next year");
        settle();
        // The new timetable becomes both the active and the selected one.
        String active = TimetableProviderQueries.getActiveTimetableId(app);
        assertFalse(active.equals(timetableId));
        assertEquals(active, activity.getSelectedTimetableId());
        // The new timetable has no lessons: only the welcome and upcoming cards.
        assertEquals("[0, 9]", cardIds().toString());
    }

    // Rules: the active timetable cannot be deleted; a short swipe dismisses nothing; the task
    // undo bar reverses the done state.
    @Test
    public void activeTimetableIsKeptShortSwipeKeepsCardTaskUndoReversesDone() {
        Task essay = task("Essay", 0, today(), true);
        TimetableProviderCUD.createTask(app, essay);
        start(null);
        // The current timetable is the active one, so the dialog only warns that it cannot be
        // deleted, and confirming leaves it in place.
        menu(R.id.main_timetable_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.main_delete_timetable_active),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, timetables().size());

        // A drag of 0.2 of the width is too short to dismiss, so the preference keeps its -1
        // default and the cards are unchanged.
        swipe(list().getChildAt(0), 0.2f);
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt("version_for_card_display", -1));
        assertEquals("[0, 9]", cardIds().toString());

        // The undo bar is built straight from the done task; its action sets the task back, and
        // the task cursor then returns one row.
        activity.showUndoBar("Task marked as done", essay, 999);
        settle();
        activity.findViewById(R.id.snackbar_action).performClick();
        settle();
        Cursor c = TimetableProviderQueries.getTasksCursor(app, 0, 0, false, timetableId);
        assertEquals(1, c.getCount());
        c.close();
    }


    /**
     * Helpers
     */

    private void start(Intent intent) {
        // Without an intent the activity starts as it would from the launcher; setup() takes it to
        // resumed before settle runs the loaders.
        controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.setup().get();
        settle();
    }

    /** Lets loaders (background threads) deliver and the main looper run. */
    private static void settle() {
        // Twelve rounds, each sleeping 15 ms of real time and then moving the looper 100 ms ahead,
        // give about 180 ms for background threads and run delayed posts due within 1.2 s.
        for (int i = 0; i < 12; i++) {
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static int minuteOfDay() {
        Calendar now = TimeUtil.getUTCCalendar();
        // Lessons around now must not wrap past midnight.
        while (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= 1438) {
            SystemClock.sleep(1000);
            now = TimeUtil.getUTCCalendar();
        }
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    private static long today() {
        // TimeUtil.setCalToTime with 0 gives the timestamp that due dates and holiday ranges are
        // measured from.
        Calendar cal = TimeUtil.getUTCCalendar();
        TimeUtil.setCalToTime(cal, 0);
        return cal.getTimeInMillis();
    }

    private Lesson lesson(String subject, int start, int end, String room) {
        // The lesson falls on today's day index (0 is Sunday), in week 0, as lesson 1;
        // substring(0, 3) requires a subject of at least three characters, and subject + start
        // makes the second argument differ between lessons.
        int day = TimeUtil.getUTCCalendar().get(Calendar.DAY_OF_WEEK) - 1;
        Lesson lesson = new Lesson(0, subject + start, timetableId, subject, subject.substring(0, 3),
                0xFF2196F3, 0, day, 1, start, end, room, "", "");
        TimetableProviderCUD.createLesson(app, lesson);
        return lesson;
    }

    private Task task(String name, int type, long date, boolean done) {
        // The name fills several fields of the task, including its subject, so a task's subject
        // equals its name.
        return new Task(0, name, timetableId, type, name, date, done, name, 0xFF4CAF50, "", "");
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private Fragment detail() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_detail);
    }

    private ListView list() {
        return activity.findViewById(R.id.dashboard_list);
    }

    private List<Long> cardIds() {
        List<Long> ids = new ArrayList<>();
        // Adapter ids are the card ids, compared as lists such as [0, 9].
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            ids.add(list().getAdapter().getItemId(i));
        }
        return ids;
    }

    /** The card as shown, or a fresh one if it is scrolled out of view. */
    private View card(long id) {
        int position = cardIds().indexOf(id);
        // Subtracting the first visible position turns the adapter position into a child index;
        // when the card is scrolled out of view getChildAt returns null and the adapter builds a
        // new view.
        View shown = list().getChildAt(position - list().getFirstVisiblePosition());
        return shown != null ? shown : list().getAdapter().getView(position, null, list());
    }

    private String cardText(long id) {
        // The text of every TextView in the card, one per line, so assertions can match text
        // without knowing which view holds it.
        StringBuilder text = new StringBuilder();
        for (TextView view : views(card(id), TextView.class)) {
            text.append(view.getText()).append('\n');
        }
        return text.toString();
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        // Collects every matching view in depth-first order, the root first.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private Intent assertStarted(Class<?> activityClass) {
        // Takes the next recorded launch, so each call checks a new one; it fails when nothing was
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private MenuItem drawerMenu() {
        // The timetables entry, whose submenu lists one item per timetable.
        return ((com.google.android.material.navigation.NavigationView)
                activity.findViewById(R.id.main_navigation)).getMenu().findItem(R.id.main_nav_timetables);
    }

    /** The drawer's entry of Term 2, or of the other timetable. */
    private MenuItem timetableItem(boolean term2) {
        for (int i = 0; i < drawerMenu().getSubMenu().size(); i++) {
            MenuItem item = drawerMenu().getSubMenu().getItem(i);
            // Only items in the timetable group count; the flag picks the entry whose title does
            // or does not start with "Term 2", and null means no such entry.
            if (item.getGroupId() == R.id.main_nav_timetable_group
                    && item.getTitle().toString().startsWith("Term 2") == term2) {
                return item;
            }
        }
        return null;
    }

    private void drawer(int id) {
        ((com.google.android.material.navigation.NavigationView)
                activity.findViewById(R.id.main_navigation)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private void menu(int id) {
        // The menu item is built from its id alone and handed to the activity's options handler,
        // without going through the toolbar.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** Types the text (if any) into the latest dialog and confirms it. */
    private void answerDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            // The first EditText in the dialog takes the text.
            views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's listener runs from the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Timetable> timetables() {
        // loadInBackground runs the loader's query on the test thread and returns its cursor
        // straight away.
        ObjectCursor<Timetable> c = TimetableProviderQueries.getTimetablesCursorLoader(app)
                .loadInBackground();
        List<Timetable> list = new ArrayList<>();
        for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) {
            list.add(c.getModel());
        }
        c.close();
        return list;
    }

    /** Drags the row sideways by the given share of the list width. */
    private void swipe(View row, float share) {
        ListView list = list();
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float x = at[0] + 10;
        // Near the top, on the card's title: the buttons below take their own touches.
        float y = at[1] + 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten move events each add a tenth of the distance, e.g. share 0.8 on a 1000-pixel list
        // gives 80, 160 and so on up to 800, and the up event at t + 600 lands on the full
        // distance.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE,
                    x + list.getWidth() * share * i / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP,
                x + list.getWidth() * share, y, 0));
        settle();
    }
}
