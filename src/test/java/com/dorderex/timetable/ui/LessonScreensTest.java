/*
 * Robolectric tests for MainActivity's lesson screens: the day pager, the week grid, the lesson
 * detail and lesson search. Each test seeds preferences and lessons through the LessonTestUtil
 * helpers and starts MainActivity with a navigation extra. It then waits for the loaders with
 * await or loaded, finds the visible page, list or grid, and checks the rendered text, the intents
 * started for result, and the rows left in the database. Grid taps are built as raw touch events
 * from the grid's own size. The database is reset around every test, so rows from one test never
 * reach the next.
 */
package com.dorderex.timetable.ui;

import static com.dorderex.timetable.ui.LessonTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.TestDatabase;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.ui.widget.GridTimetable;
import com.dorderex.timetable.utils.TimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Calendar;

/** The lesson screens inside MainActivity: day pager, week grid, detail and search. */
@RunWith(RobolectricTestRunner.class)
public class LessonScreensTest {
    /**
     * Running the reset both before and after each test means every test starts with an empty
     * database and leaves none of its rows behind.
     */
    @Before
    @After
    public void freshDatabase() throws Exception {
        TestDatabase.reset();
    }

    /**
     * DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives 0 for Sunday through 6 for Saturday,
     * the day index the lesson helpers take; it is read once, in UTC, when the class loads.
     */
    private static final int TODAY = TimeUtil.getUTCCalendar().get(Calendar.DAY_OF_WEEK) - 1;

    /** The page shown, found by the page position the fragment tags its button with. */
    private static View currentPage(ViewPager pager) {
        // The pager also keeps neighbouring pages as children, so the shown one is the child whose
        // empty-day button carries a tag equal to the current item; children without that button
        // are skipped, and a tag that is not an Integer never matches.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.lesson_empty_button);
            if (button != null && Integer.valueOf(pager.getCurrentItem()).equals(button.getTag())) {
                return pager.getChildAt(i);
            }
        }
        // Failing here stops the test with a clear message instead of handing a null page to the
        // caller.
        throw new AssertionError("no current page");
    }

    private static ListView currentList(MainActivity a) {
        return currentPage(a.findViewById(R.id.lesson_days)).findViewById(android.R.id.list);
    }

    /**
     * Grid pages are GridTimetable children of the pager itself; the visible one is the child
     * whose left edge equals the pager's scroll offset, e.g. the third page of a 1080-pixel pager
     * sits at left 2160 when scrollX is 2160.
     */
    private static GridTimetable currentGrid(MainActivity a) {
        ViewPager pager = a.findViewById(R.id.lesson_days);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof GridTimetable && child.getLeft() == pager.getScrollX()) return (GridTimetable) child;
        }
        throw new AssertionError("no current grid");
    }

    /** Taps (or long-presses) the cell of column and lesson number, at fx of its width. */
    private static void tap(GridTimetable grid, int column, int number, float fx, boolean longPress) {
        // The grid is taken to reserve 28dp on the left and 32dp at the top, with the rest split
        // into 7 columns and 15 lesson rows.
        float dp = grid.getResources().getDisplayMetrics().density;
        float colWidth = (grid.getWidth() - 28 * dp) / 7;
        float rowHeight = (grid.getHeight() - 32 * dp) / 15;
        // fx places the touch across the column (0.5 is the centre, 0.25 the left quarter); number
        // - 0.5 aims at the middle of a 1-based row. With density 1, width 728 and height 632,
        // column 3 at 0.5 gives x = 28 + 3.5 * 100 = 378, and row 2 gives y = 32 + 1.5 * 40 = 92.
        float x = 28 * dp + (column + fx) * colWidth;
        float y = 32 * dp + (number - 0.5f) * rowHeight;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper two seconds while the finger is still down lets the long-press
        // timeout fire before the up event arrives.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The up event reuses down time t, so both events belong to one gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the click or selection work the grid posts after the gesture.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call takes the next launch recorded for result, so successive calls check successive
     * launches; it requires a LessonEditActivity launch with request code 12032 and returns the
     * lesson carried in its extras.
     */
    private static Lesson started(MainActivity a) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LessonEditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(12032, started.requestCode);
        return UiUtil.getLesson(started.intent.getExtras());
    }

    private static void loaded(MainActivity a, int container) {
        // Done once the fragment in that container has no loader still running, meaning its data
        // has been delivered.
        await(() -> !LoaderManager.getInstance(a.getSupportFragmentManager().findFragmentById(container)).hasRunningLoaders());
    }

    /**
     * Looks up the first shown view with exactly this label, for example an action-mode menu
     * entry, fails with the label as the message if there is none, then clicks it and runs the
     * looper.
     */
    private static void press(View root, String label) {
        View item = withText(root, label);
        assertNotNull(label, item);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 1
    @Test
    public void pagerShowsTheWeekCycleFromTodayAndCreatesOnAnEmptyDay() {
        // Every weekday is enabled so that today always has a page.
        allDays();
        pref("weekcycle", "2");
        // With the third line set to the teacher, the row below shows "Smith" rather than the
        // room.
        pref("thirdinfo", "teacher");
        // For a two-week cycle numbered 1 and 2, 3 - week on the next line is the other week: week
        // 1 gives 2 and week 2 gives 1.
        int week = TimeUtil.getWeek(TimeUtil.getUTCCalendar(), "2", "1", 1);
        add(lesson("Mathematics", 3 - week, TODAY, 2, "R1", "Lecture", "Smith"));
        MainActivity a = main(1);
        ViewPager pager = a.findViewById(R.id.lesson_days);
        assertEquals(TimeUtil.getStringForDay(TODAY, Calendar.LONG) + ", " + TimeUtil.getWeekString(a, week),
                pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        // This week has nothing today; the other week of the cycle has the lesson.
        loaded(a, R.id.main_content);
        assertTrue(currentList(a).getEmptyView().isShown());
        // Seven pages on is the same weekday in the next week of the cycle; false jumps there
        // without a scroll animation.
        pager.setCurrentItem(pager.getCurrentItem() + 7, false);
        ListView other = currentList(a);
        await(() -> other.getAdapter().getCount() == 1);
        View row = other.getAdapter().getView(0, null, other);
        // Lesson 2 runs from 420 + 60 * 2 = 540 to 465 + 120 = 585 minutes, formatted the way the
        // app formats times.
        assertEquals("Lesson 2 · " + time(a, 540) + " – " + time(a, 585), text(row, R.id.lesson_item_times));
        assertEquals("Mathematics", text(row, R.id.lesson_item_subject));
        assertEquals("Smith", text(row, R.id.lesson_item_info));

        pager.setCurrentItem(pager.getCurrentItem() - 7, false);
        // Back on this week's empty page, its create button starts the editor with a new, unsaved
        // lesson for that week and day.
        currentPage(pager).findViewById(R.id.lesson_empty_button).performClick();
        Lesson created = started(a);
        assertEquals(week, created.getWeek());
        assertEquals(TODAY, created.getDay());
        assertNull(created.getId());
    }

    // Job 2
    @Test
    public void gridOpensLessonsAndCreatesInEmptySlots() {
        allDays();
        // With the week starting on day 0, the assertions below rely on grid column n being day n.
        pref("firstdayofweek", "0");
        pref("weekcycle", "2");
        int week = TimeUtil.getWeek(TimeUtil.getUTCCalendar(), "2", "1", 0);
        Lesson mine = add(lesson("Physics", week, 3, 1, "", "", ""));
        add(lesson("Biology", 3 - week, 3, 2, "", "", ""));
        MainActivity a = main(2);
        GridTimetable grid = currentGrid(a);
        loaded(a, R.id.main_content);
        tap(grid, 3, 1, 0.5f, false);
        // Tapping an occupied cell selects that lesson and opens its detail beside or over the
        // grid.
        assertEquals(mine.getId(), a.getSelectedObject().getId());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_detail) instanceof LessonDetailFragment);
        // Detail mode is closed so that the next tap lands on the plain grid again.
        a.finishDetailMode();

        // Biology belongs to the other week, so this week's slot is empty.
        tap(grid, 3, 2, 0.5f, false);
        Lesson created = started(a);
        assertEquals(week, created.getWeek());
        assertEquals(3, created.getDay());
        assertEquals(2, created.getLesson());
    }

    @Test
    public void gridSplitsSharedSlotsAndIgnoresEmptySlotsInActionMode() {
        allDays();
        pref("firstdayofweek", "0");
        // Art and Biology share week 0, day 2, lesson 1, so the grid splits that one cell between
        // them.
        add(lesson("Art", 0, 2, 1, "", "", ""));
        add(lesson("Biology", 0, 2, 1, "", "", ""));
        MainActivity a = main(2);
        GridTimetable grid = currentGrid(a);
        loaded(a, R.id.main_content);
        // A long press on the left quarter starts the action mode with the first half selected.
        tap(grid, 2, 1, 0.25f, true);
        // Row 5 of that day is empty; in action mode tapping it must not start the editor.
        tap(grid, 2, 5, 0.5f, false);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // The right-quarter tap adds the other half to the selection, and in action mode no detail
        // is opened, so nothing is selected for detail.
        tap(grid, 2, 1, 0.75f, false);
        assertNull(a.getSelectedObject());
        // Both halves were selected, so both lessons go.
        press(a.getWindow().getDecorView(), "Delete");
        await(() -> day(0, 2).isEmpty());
    }

    // Job 3
    @Test
    public void detailShowsTheLessonAndItsTasks() {
        allDays();
        Lesson lesson = add(lesson("Chemistry", 0, TODAY, 3, "Lab", "Practical", "Curie"));
        // The three tasks: one due in 3 days, one due in 30 days and one already done.
        long now = System.currentTimeMillis(), day = 86400000L;
        TimetableProviderCUD.createTask(app(), new Task(0, null, tid(), 0, "Read", now + 3 * day, false, "Chemistry", RED, "", ""));
        TimetableProviderCUD.createTask(app(), new Task(0, null, tid(), 0, "Essay", now + 30 * day, false, "Chemistry", RED, "", ""));
        TimetableProviderCUD.createTask(app(), new Task(0, null, tid(), 0, "Old", now, true, "Chemistry", RED, "", ""));
        MainActivity a = main(1);
        ListView list = currentList(a);
        await(() -> list.getAdapter().getCount() == 1);
        // A row click opens the lesson's detail fragment in main_detail.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        View d = a.getSupportFragmentManager().findFragmentById(R.id.main_detail).getView();
        // The first assignment line only shows once the task counts have loaded.
        await(() -> d.findViewById(R.id.lesson_detail_assignment_text1).isShown());
        assertEquals("Chemistry", text(d, R.id.lesson_detail_subject));
        assertEquals(TimeUtil.getStringForDay(TODAY, Calendar.LONG), text(d, R.id.lesson_detail_day_text));
        // Lesson 3 runs from 420 + 180 = 600 to 465 + 180 = 645 minutes.
        assertEquals("Lesson 3, " + time(a, 600) + " – " + time(a, 645), text(d, R.id.lesson_detail_time_text));
        assertEquals("Practical", text(d, R.id.lesson_detail_type_text));
        assertEquals("Curie", text(d, R.id.lesson_detail_teacher_text));
        assertEquals("Lab", text(d, R.id.lesson_detail_place_text));
        // The done task is left out of the count, so 2 remain, and of those only the one due in 3
        // days falls within 14 days; there is no exam, so the exam line stays hidden.
        assertEquals("2 undone assignments", text(d, R.id.lesson_detail_assignment_text1));
        assertEquals("1 due within 14 days", text(d, R.id.lesson_detail_assignment_text2));
        assertFalse(d.findViewById(R.id.lesson_detail_exam_text1).isShown());

        // This exam button starts the task editor with a draft of type 1 for the lesson's subject.
        d.findViewById(R.id.lesson_detail_exam_button2).performClick();
        Intent task = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(TaskEditActivity.class.getName(), task.getComponent().getClassName());
        assertEquals(1, UiUtil.getTask(task.getExtras()).getType());
        assertEquals("Chemistry", UiUtil.getTask(task.getExtras()).getSubject());

        Toolbar toolbar = d.findViewById(R.id.lesson_detail_toolbar);
        // The toolbar menu actions are fired by id; edit starts the lesson editor on this same
        // lesson.
        toolbar.getMenu().performIdentifierAction(R.id.lesson_detail_edit, 0);
        assertEquals(lesson.getId(), started(a).getId());
        // Delete removes the lesson from the provider and clears the selection.
        toolbar.getMenu().performIdentifierAction(R.id.lesson_detail_delete, 0);
        await(() -> day(0, TODAY).isEmpty());
        assertNull(a.getSelectedObject());

        // The tasks of the subject are still there after the lesson has gone.
        a.showItem(lesson, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        View view = a.getSupportFragmentManager().findFragmentById(R.id.main_detail).getView()
                .findViewById(R.id.lesson_detail_assignment_button1);
        await(view::isShown);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The assignments button swaps the main content for the task list.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof TasksListFragment);
    }

    // Job 5
    @Test
    public void actionModeEditsOneAndDeletesSeveralWithUndo() {
        allDays();
        Lesson first = add(lesson("Art", 0, TODAY, 1, "", "", ""));
        add(lesson("Music", 0, TODAY, 2, "", "", ""));
        MainActivity a = main(1);
        ListView list = currentList(a);
        await(() -> list.getAdapter().getCount() == 2);
        // An empty third line (the room by default) is hidden.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.lesson_item_info).getVisibility());
        View decor = a.getWindow().getDecorView();

        // A long click on row 0 starts the action mode with that row selected; the view argument
        // is not needed and is passed as null.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // With exactly one lesson selected, the action mode offers "Edit lesson" for it.
        press(decor, "Edit lesson");
        assertEquals(first.getId(), started(a).getId());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Clicking row 1 while the action mode runs adds Music to the selection, after which the
        // single-lesson "Edit lesson" entry is no longer shown.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(withText(decor, "Edit lesson"));
        press(decor, "Delete");
        await(() -> day(0, TODAY).isEmpty());

        // Deleting shows a snackbar whose action puts both lessons back.
        assertEquals(a.getString(R.string.main_lessondeleted), text(decor, com.google.android.material.R.id.snackbar_text));
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        await(() -> day(0, TODAY).size() == 2);
    }

    // Job 6
    @Test
    public void searchListsMatchingLessonsWithTheMatchHighlighted() {
        // Not every weekday is enabled here; search lists lessons from any day.
        pref("weekcycle", "1");
        add(lesson("Applied Math", 0, 2, 1, "", "", ""));
        add(lesson("Mathematics", 0, 4, 3, "", "", ""));
        add(lesson("Physics", 0, 4, 4, "", "", ""));
        MainActivity a = main(1);
        a.onSearchRequested();
        shadowOf(Looper.getMainLooper()).idle();
        // Submitting "math" filters lessons case-insensitively, so "Applied Math" and
        // "Mathematics" match and "Physics" does not.
        find(a.getWindow().getDecorView(), SearchView.class).setQuery("math", true);
        shadowOf(Looper.getMainLooper()).idle();
        loaded(a, R.id.main_content);
        ListView list = a.getSupportFragmentManager().findFragmentById(R.id.main_content).getView().findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        TextView subject = row.findViewById(R.id.lesson_item_subject);
        // Applied Math, on day 2, comes before Mathematics, on day 4.
        assertEquals("Applied Math", subject.getText().toString());
        Spanned spanned = (Spanned) subject.getText();
        ForegroundColorSpan span = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0];
        // "Applied " is 8 characters, so the highlighted "Math" covers 8 up to but not including
        // 12.
        assertEquals(8, spanned.getSpanStart(span));
        assertEquals(12, spanned.getSpanEnd(span));
        assertEquals(ContextCompat.getColor(a, R.color.accent), span.getForegroundColor());
        // Search rows add the day name before the lesson number; lesson 1 runs from 480 to 525
        // minutes.
        assertEquals(TimeUtil.getStringForDay(2, Calendar.LONG) + ", Lesson 1 · " + time(a, 480) + " – " + time(a, 525),
                text(row, R.id.lesson_item_times));
    }

    // A fresh install's first start through the "new lesson" shortcut edits in the active timetable.
    @Test
    public void newLessonShortcutOnFirstStartUsesTheActiveTimetable() {
        // No helper has opened the database first, so the activity starts on an untouched install
        // and the editor has to take the timetable id from the current_timetable preference.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(MainActivity.ACTION_NEW_LESSON)).setup().get();
        assertEquals(PreferenceManager.getDefaultSharedPreferences(a).getString("current_timetable", null),
                started(a).getTimetableId());
    }
}
