/*
 * Drives the task screens through Robolectric: tests fill the provider with tasks, lessons and
 * holidays, open MainActivity or TaskEditActivity, wait on loaders and the main looper, then check
 * views and what the provider stores. Helpers build every date from day(), relative to today in
 * UTC, so expected values are computed the same way the data was made rather than fixed on a
 * calendar. The database is reset around each test, so no rows carry over. stored() reads tasks
 * straight from the content provider and serves as the ground truth for saves, undo and deletes.
 */
package com.dorderex.timetable.ui;

import static org.junit.Assert.*;
import static com.dorderex.timetable.ui.LessonTestUtil.withText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TestDatabase;
import com.dorderex.timetable.data.SaveService;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.converter.TaskDb;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Subject;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The homework and exam lists, the task detail and the task editor (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest {
    @Before
    @After
    public void freshDatabase() throws Exception {
        TestDatabase.reset();
    }

    /**
     * Opaque ARGB colour given to tasks made by add(), so a later colour assertion can tell it
     * apart from a subject's colour.
     */
    static final int BLUE = 0xFF2196F3;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The active timetable, once the database (which makes it) exists. */
    static String tid() {
        // Called only for its side effect of opening the database through the provider; its result
        // is discarded.
        stored();
        return TimetableProviderQueries.getActiveTimetableId(app());
    }

    /** Midnight UTC, offset days from today. */
    static long day(int offset) {
        // A UTC calendar set to time 0 and moved in whole DATE steps has no daylight-saving
        // shifts, so day(3) minus day(0) is exactly 3 * 86 400 000 ms.
        Calendar c = TimeUtil.getUTCCalendar();
        TimeUtil.setCalToTime(c, 0);
        c.add(Calendar.DATE, offset);
        return c.getTimeInMillis();
    }

    static DateFormat utc(DateFormat format) {
        // Mutates and returns the same formatter; without UTC, a UTC midnight from day() would
        // print as the previous day in any zone west of UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static Task add(String name, int type, int offset, boolean done, String subject, String customType) {
        // The object built here is returned, so callers can later compare its id with the row the
        // provider holds.
        Task t = new Task(0, UUID.randomUUID().toString(), tid(), type, name, day(offset), done,
                subject, BLUE, customType, "");
        TimetableProviderCUD.createTask(app(), t);
        return t;
    }

    static List<Task> stored() {
        List<Task> result = new ArrayList<>();
        // Only rows whose deleted column equals the string 'false' come back, ordered by tdate
        // ascending, so a task drops out of the result while it is deleted and returns if that is
        // undone.
        Cursor c = app().getContentResolver().query(
                Uri.parse("content://com.dorderex.timetable.TimetableProvider/tasks"),
                null, "deleted= 'false'", null, "tdate ASC");
        // ObjectCursor wraps c and builds a Task from each row via TaskDb; try-with-resources
        // closes the wrapper when reading ends.
        try (ObjectCursor<Task> o = new ObjectCursor<>(c, TaskDb.class)) {
            // The provider hands cursors out on their first row.
            for (o.moveToPosition(-1); o.moveToNext(); ) result.add(o.getModel());
        }
        return result;
    }

    static Task stored(String name) {
        // Returns the first live match in date order, or null when none exists, which the delete
        // test polls for.
        for (Task t : stored()) if (t.getName().equals(name)) return t;
        return null;
    }

    static MainActivity main(int navigation) {
        // In these tests 3 opens the list of type-0 tasks and 4 the exam list, as the first test's
        // empty "New exam" view and its row count expect.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("navigation", navigation);
        // setup() takes the activity through create, start and resume to visible, so its fragments
        // exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void await(BooleanSupplier condition) {
        // Each pass idles the main looper so posted work and loader callbacks run, then sleeps 5
        // ms so background threads advance; after 10 s of wall time the loop fails with "timed
        // out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(5);
        }
        // A last idle runs whatever the final state change posted, such as a list refresh after
        // the provider changed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the fragment's loaders, then lets the views lay out. */
    static void loaded(Fragment f) {
        // Once loaders finish, 100 ms of looper time lets delayed main-thread posts run before
        // views are inspected.
        await(() -> !LoaderManager.getInstance(f).hasRunningLoaders());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static Task editorStarted(MainActivity a) {
        // Each call consumes one started intent; it fails unless that intent targets
        // TaskEditActivity with request code 21212, then decodes the task from its extras.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TaskEditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(21212, started.requestCode);
        return UiUtil.getTask(started.intent.getExtras());
    }

    static String header(StickyListHeadersListView list, int position) {
        // The header is inflated straight from the adapter for a row position, with no recycled
        // view, so it can be read without scrolling.
        View h = ((StickyListHeadersAdapter) list.getAdapter()).getHeaderView(position, null, list);
        return ((TextView) h.findViewById(R.id.task_header_text)).getText().toString();
    }

    static String weekday(Calendar c) {
        // Full weekday name in the default locale, used to build the expected header text.
        return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    // Job 1
    @Test
    public void listsGroupUndoneTasksByDateAndDoneOnesUnderDone() {
        // No exams yet: the empty view offers a new exam.
        MainActivity b = main(4);
        loaded(content(b));
        // With no exam rows the empty view shows; tapping its "New exam" text must open the editor
        // with a type-1 task for the active timetable.
        assertEquals(View.VISIBLE, b.findViewById(android.R.id.empty).getVisibility());
        withText(b.findViewById(R.id.main_content), "New exam").performClick();
        Task created = editorStarted(b);
        assertEquals(1, created.getType());
        assertEquals(tid(), created.getTimetableId());

        // Written before the list opens, and committed synchronously, so rows show the custom type
        // where the subject would otherwise go.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("taskthirdinfo", "type").commit();
        // Offsets -3, 0, 1, 3 and 10 put one undone task under each date header; "Finished" is
        // done and "Test" is an exam, so the type-0 list should hold six rows, not seven.
        add("Late", 0, -3, false, "Maths", "Worksheet");
        add("Now", 0, 0, false, "Maths", "");
        add("Next", 0, 1, false, "Maths", "");
        add("Soon", 0, 3, false, "Maths", "");
        add("Later", 0, 10, false, "Maths", "");
        add("Finished", 0, 2, true, "Maths", "");
        add("Test", 1, 2, false, "Maths", "");

        MainActivity a = main(3);
        loaded(content(a));
        StickyListHeadersListView list = a.findViewById(android.R.id.list);
        // The count is rows, not headers: the exam is left out.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Overdue", header(list, 0));
        assertEquals("Today", header(list, 1));
        assertEquals("Tomorrow", header(list, 2));
        Calendar c = TimeUtil.getUTCCalendar();
        c.setTimeInMillis(day(3));
        // day(3) is labelled with its weekday and "in 3 days", while day(10) gets its weekday and
        // the short date, formatted in UTC to match the stored midnight.
        assertEquals(weekday(c) + ", in 3 days", header(list, 3));
        c.setTimeInMillis(day(10));
        assertEquals(weekday(c) + ", " + utc(android.text.format.DateFormat.getDateFormat(a))
                .format(c.getTime()), header(list, 4));
        // The done task comes last under "Done" even though its date, day(2), lies before day(3)
        // and day(10).
        assertEquals("Done", header(list, 5));
        // "taskthirdinfo" other than "subject" shows the custom type.
        assertNotNull(withText(list, "Worksheet"));
        assertNull(withText(list, "Maths"));
    }

    static Fragment content(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Taps or long-presses the row showing this text. */
    static void click(ListView list, String text, boolean longPress) {
        // A long press calls the registered listener directly with the row and its adapter
        // position; a tap goes through performItemClick; both pass id 0.
        View row = row(list, text);
        int position = list.getPositionForView(row);
        if (longPress) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
        } else {
            list.performItemClick(row, position, 0);
        }
        // Idling here means the click's posted effects, such as opening a detail or action mode,
        // have run when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(ListView list, String text) {
        View v = withText(list, text);
        assertNotNull(text, v);
        while (v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    /** Picks the day of utcMillis in the date dialog just shown. */
    static void pick(long utcMillis) {
        // The latest dialog must be a DatePickerDialog, or the cast fails.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = TimeUtil.getUTCCalendar();
        c.setTimeInMillis(utcMillis);
        // Year, month and day are read in UTC so the picked day is that of utcMillis; Calendar
        // months are 0-based, matching what updateDate takes.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The positive button hands the date to the editor's listener.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(View root, String label) {
        View v = withText(root, label);
        assertNotNull(label, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 2
    @Test
    public void checkBoxMarksATaskDoneAndTheUndoBarRevertsIt() {
        add("Essay", 0, 1, false, "English", "");
        MainActivity a = main(3);
        loaded(content(a));
        StickyListHeadersListView list = a.findViewById(android.R.id.list);
        // The checkbox inside the row is clicked, not the row; the next assert reads the provider
        // without waiting, so the done flag must be written at once.
        row(list.getWrappedList(), "Essay").findViewById(R.id.task_item_check).performClick();
        assertTrue(stored("Essay").getDone());
        // A second of looper time lets the snackbar appear before its text is looked up in the
        // window decor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = a.getWindow().getDecorView();
        assertNotNull(withText(decor, "Task marked as done"));
        // The snackbar action undoes the change, and the provider must show the task as not done
        // straight away.
        a.findViewById(R.id.snackbar_action).performClick();
        assertFalse(stored("Essay").getDone());
    }

    // Job 3
    @Test
    public void detailShowsTheTaskAndItsCheckBoxEditAndDeleteWork() {
        // Built by hand to set the notes and the "Oral" custom type, which add() always leaves
        // empty or takes per call.
        Task t = new Task(0, UUID.randomUUID().toString(), tid(), 1, "Chapter 4", day(5), false,
                "Biology", BLUE, "Oral", "Bring notes");
        TimetableProviderCUD.createTask(app(), t);
        MainActivity a = main(4);
        loaded(content(a));
        // Tapping a row must put a TaskDetailFragment into the main_detail container, or the cast
        // below fails.
        click(((StickyListHeadersListView) a.findViewById(android.R.id.list)).getWrappedList(), "Chapter 4", false);
        TaskDetailFragment detail = (TaskDetailFragment)
                a.getSupportFragmentManager().findFragmentById(R.id.main_detail);
        loaded(detail);
        View v = detail.getView();
        DateFormat df = utc(android.text.format.DateFormat.getLongDateFormat(a));
        assertEquals("Biology", text(v, R.id.task_detail_subject));
        // The date shows in the long format, in UTC, for day(5).
        assertEquals(df.format(day(5)), text(v, R.id.task_detail_date_text));
        assertEquals("Oral", text(v, R.id.task_detail_type_text));
        assertEquals("Chapter 4", text(v, R.id.task_detail_name_text));
        assertEquals("Bring notes", text(v, R.id.task_detail_notes_text));
        CheckBox done = v.findViewById(R.id.task_detail_done);
        assertFalse(done.isChecked());

        done.performClick();
        // Unlike the list checkbox, the detail's write is polled until the provider shows it.
        await(() -> stored("Chapter 4").getDone());

        Toolbar toolbar = v.findViewById(R.id.task_detail_toolbar);
        // Menu items are run by id, so the toolbar need not show them on screen.
        toolbar.getMenu().performIdentifierAction(R.id.task_detail_edit, 0);
        assertEquals(t.getId(), editorStarted(a).getId());

        // Delete must remove the live row, clear the activity's selected object and show the
        // task-deleted message.
        toolbar.getMenu().performIdentifierAction(R.id.task_detail_delete, 0);
        await(() -> stored("Chapter 4") == null);
        assertNull(a.getSelectedObject());
        assertNotNull(withText(a.getWindow().getDecorView(), a.getString(R.string.main_taskdeleted)));
    }

    // Job 5
    @Test
    public void actionModeEditsOneAndDeletesSeveralWithUndoAndSearchFindsTasks() {
        // Essay falls on day 1, Poem and Sums on day 2; only Sums has the subject Maths, which the
        // search below relies on.
        Task essay = add("Essay", 0, 1, false, "English", "");
        add("Poem", 0, 2, false, "English", "");
        add("Sums", 0, 2, false, "Maths", "");
        MainActivity a = main(3);
        loaded(content(a));
        ListView list = ((StickyListHeadersListView) a.findViewById(android.R.id.list)).getWrappedList();
        View decor = a.getWindow().getDecorView();

        // A long press starts the action mode with Essay selected; with one task selected, Edit is
        // offered.
        click(list, "Essay", true);
        press(decor, "Edit");
        assertEquals(essay.getId(), editorStarted(a).getId());

        click(list, "Essay", true);
        // While the action mode is on, a tap adds Poem to the selection, and with two tasks
        // selected Edit must be gone.
        click(list, "Poem", false);
        assertNull(withText(decor, "Edit"));
        press(decor, "Delete");
        // Deleting two of three leaves one live task; the undo action must bring both back.
        await(() -> stored().size() == 1);
        a.findViewById(R.id.snackbar_action).performClick();
        assertEquals(3, stored().size());

        // "ma" matches only Sums, through its subject Maths; the list reloads, so the loaders are
        // awaited again.
        a.startSearchMode("ma");
        shadowOf(Looper.getMainLooper()).idle();
        loaded(content(a));
        StickyListHeadersListView results = a.findViewById(android.R.id.list);
        assertEquals(1, results.getAdapter().getCount());
        // The first match is highlighted.
        Spanned subject = (Spanned) ((TextView) withText(results, "Maths")).getText();
        // Exactly one accent-coloured span is expected, ending at index 2 of "Maths", so it covers
        // the "Ma" prefix.
        ForegroundColorSpan[] spans = subject.getSpans(0, subject.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(2, subject.getSpanEnd(spans[0]));
        assertEquals(ContextCompat.getColor(a, R.color.accent), spans[0].getForegroundColor());

        ((TasksListFragment) content(a)).onSearchQueryChanged("zz");
        loaded(content(a));
        assertEquals(View.VISIBLE, a.findViewById(android.R.id.empty).getVisibility());
        assertEquals("No matching tasks", text(a.findViewById(R.id.main_content), R.id.task_empty_text));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Colour of the Physics subject; saved tasks are expected to take it on even when they were
     * created with BLUE.
     */
    static final int RED = 0xFFF44336;

    /** Physics every week on the weekday of day(2), and the timetable's subject for it. */
    static void physicsLesson(int week) {
        // The lesson's weekday is that of day(2); DAY_OF_WEEK runs from 1 (Sunday) to 7, so
        // subtracting 1 gives 0 to 6.
        Calendar c = TimeUtil.getUTCCalendar();
        c.setTimeInMillis(day(2));
        Lesson lesson = new Lesson(0, null, tid(), "Physics", "Phy", RED, week,
                c.get(Calendar.DAY_OF_WEEK) - 1, 1, 480, 525, "", "", "");
        // The save intent is handled synchronously, so the subject and lesson exist when this
        // returns.
        Robolectric.buildIntentService(SaveService.class, SaveService.getSaveIntent(app(),
                new Subject(0, null, tid(), "Physics", "Phy", RED), lesson)).create().handleIntent();
    }

    static TaskEditActivity editor(Task task) {
        Bundle b = new Bundle();
        // Extras are written with UiUtil.putTask, the counterpart of the getTask call in
        // editorStarted.
        UiUtil.putTask(b, task);
        return Robolectric.buildActivity(TaskEditActivity.class,
                new Intent(app(), TaskEditActivity.class).putExtras(b)).setup().get();
    }

    /**
     * Only triggers the save item; any SaveService intent it starts is left for the test to run.
     */
    static void save(TaskEditActivity e) {
        ((Toolbar) e.findViewById(R.id.task_edit_toolbar)).getMenu()
                .performIdentifierAction(R.id.task_edit_save, 0);
    }

    static void type(TextView field, String text) {
        // Focus is requested before the text is set so the field behaves as if typed into.
        field.requestFocus();
        field.setText(text);
    }

    // Job 4
    @Test
    public void editorCreatesAnExamWithSubjectSuggestionsPickerAndTypes() {
        // A weekly Physics lesson, a holiday covering only day(9), and a done task whose custom
        // type "Worksheet" should be offered.
        physicsLesson(0);
        TimetableProviderCUD.createHoliday(app(), new Holiday(0, null, tid(), "Break", day(9), day(10) - 1));
        add("Old", 0, -1, true, "Physics", "Worksheet");

        TaskEditActivity e = editor(new Task(0, null, tid(), 0, "", day(0), false, "", 0, "", ""));
        AutoCompleteTextView subject = e.findViewById(R.id.task_edit_subject_text);
        AutoCompleteTextView customType = e.findViewById(R.id.task_edit_type_text);
        EditText title = e.findViewById(R.id.task_edit_name_text);
        TextView date = e.findViewById(R.id.task_edit_date_text);
        // The adapters fill asynchronously; once the type adapter exists, both suggestion lists
        // are checked.
        await(() -> customType.getAdapter() != null);
        assertEquals("Worksheet", customType.getAdapter().getItem(0));
        assertEquals("Physics", subject.getAdapter().getItem(0));

        // The subject brings its colour and its next four lessons, skipping the holiday.
        type(subject, "Physics");
        // Moving focus off the subject is how the test lets the editor apply the subject's colour
        // and date suggestions.
        title.requestFocus();
        RadioButton[] suggestions = {e.findViewById(R.id.task_edit_date_suggestions_1),
                e.findViewById(R.id.task_edit_date_suggestions_2),
                e.findViewById(R.id.task_edit_date_suggestions_3),
                e.findViewById(R.id.task_edit_date_suggestions_4)};
        await(() -> suggestions[3].getVisibility() == View.VISIBLE);
        assertEquals(RED, e.findViewById(R.id.task_edit_toolbar).getBackgroundTintList().getDefaultColor());
        // Weekly lessons fall on days 2, 9, 16, 23 and 30; day 9 is in the holiday, so the four
        // suggestions skip it, each holding its date as a Long tag.
        long[] expected = {day(2), day(16), day(23), day(30)};
        for (int i = 0; i < 4; i++) assertEquals(expected[i], (long) (Long) suggestions[i].getTag());

        DateFormat df = utc(android.text.format.DateFormat.getLongDateFormat(e));
        suggestions[1].performClick();
        assertEquals(df.format(day(16)), date.getText().toString());

        // A date picked by hand replaces the suggested one and must uncheck that suggestion.
        date.performClick();
        pick(day(20));
        assertEquals(df.format(day(20)), date.getText().toString());
        assertFalse(suggestions[1].isChecked());

        ((TabLayout) e.findViewById(R.id.task_edit_tabs)).getTabAt(1).select();
        type(customType, "Worksheet");

        // No title: an error, and nothing is saved.
        save(e);
        // With an empty title, saving sets the field error, keeps the activity open and starts no
        // service.
        assertEquals("This field must not be empty", title.getError().toString());
        assertFalse(e.isFinishing());
        assertNull(shadowOf(e).getNextStartedService());

        type(title, "Lab report");
        save(e);
        // A valid save finishes with RESULT_OK and only starts SaveService; the test runs that
        // intent itself before reading the provider.
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        Intent service = shadowOf(e).getNextStartedService();
        assertEquals(SaveService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(SaveService.class, service).create().handleIntent();
        Task saved = stored("Lab report");
        assertEquals(1, saved.getType());
        assertEquals("Physics", saved.getSubject());
        assertEquals(RED, saved.getColor());
        assertEquals(day(20), saved.getDate());
        assertEquals("Worksheet", saved.getCustomType());
    }

    // Rules of the editor: editing keeps the task; suggestions follow the week cycle and stop at
    // the term end.
    @Test
    public void editingAnExamKeepsItAndSuggestsOnlyThisCycleUpToTheTermEnd() {
        // Physics lessons in cycle weeks 0 and 1, and a term end that runs from day(5) to
        // Long.MAX_VALUE.
        physicsLesson(0);
        physicsLesson(1);
        TimetableProviderCUD.createHoliday(app(), new Holiday(0, null, tid(), "Term end", day(5), Long.MAX_VALUE));
        Task quiz = add("Quiz", 1, 7, false, "Physics", "Oral");

        TaskEditActivity e = editor(quiz);
        // An existing exam opens on tab 1 with its name filled in.
        assertEquals(1, ((TabLayout) e.findViewById(R.id.task_edit_tabs)).getSelectedTabPosition());
        assertEquals("Quiz", text(e.getWindow().getDecorView(), R.id.task_edit_name_text));
        RadioButton first = e.findViewById(R.id.task_edit_date_suggestions_1);
        await(() -> first.getVisibility() == View.VISIBLE);
        // Only day(2) is suggested: every later lesson date, from day(9) on, falls inside the
        // open-ended term end, so the second suggestion stays hidden.
        assertEquals(day(2), (long) (Long) first.getTag());
        assertEquals(View.GONE, e.findViewById(R.id.task_edit_date_suggestions_2).getVisibility());

        save(e);
        Robolectric.buildIntentService(SaveService.class, shadowOf(e).getNextStartedService())
                .create().handleIntent();
        // Saving unchanged must update the same row: still one task, the same id, the original
        // day(7) date despite the suggestion shown, and RED from the subject in place of BLUE.
        assertEquals(1, stored().size());
        Task saved = stored("Quiz");
        assertEquals(quiz.getId(), saved.getId());
        assertEquals(day(7), saved.getDate());
        assertEquals(RED, saved.getColor());
    }
}
