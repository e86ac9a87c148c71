package com.dorderex.timetable.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.converter.TaskDb;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The homework and exam lists, the task detail and the task editor (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest {
    static final int BLUE = 0xFF2196F3;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The active timetable, once the database (which makes it) exists. */
    static String tid() {
        stored();
        return TimetableProviderQueries.getActiveTimetableId(app());
    }

    /** Midnight UTC, offset days from today. */
    static long day(int offset) {
        Calendar c = TimeUtil.getUTCCalendar();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, offset);
        return c.getTimeInMillis();
    }

    static Task add(String name, int type, int offset, boolean done, String subject, String customType) {
        Task t = new Task(0, UUID.randomUUID().toString(), tid(), type, name, day(offset), done,
                subject, BLUE, customType, "");
        TimetableProviderCUD.createTask(app(), t);
        return t;
    }

    static List<Task> stored() {
        List<Task> result = new ArrayList<>();
        Cursor c = app().getContentResolver().query(
                Uri.parse("content://com.dorderex.timetable.TimetableProvider/tasks"),
                null, "deleted= 'false'", null, "tdate ASC");
        try (ObjectCursor<Task> o = new ObjectCursor<>(c, TaskDb.class)) {
            while (o.moveToNext()) result.add(o.getModel());
        }
        return result;
    }

    static Task stored(String name) {
        for (Task t : stored()) if (t.getName().equals(name)) return t;
        return null;
    }

    static MainActivity main(int navigation) {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("navigation", navigation);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the fragment's loaders, then lets the views lay out. */
    static void loaded(Fragment f) {
        await(() -> !LoaderManager.getInstance(f).hasRunningLoaders());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static View withText(View root, String text) {
        if (root instanceof TextView && root.isShown()
                && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    static Task editorStarted(MainActivity a) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TaskEditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(21212, started.requestCode);
        return UiUtil.getTask(started.intent.getExtras());
    }

    static String header(StickyListHeadersListView list, int position) {
        View h = ((se.emilsjolander.stickylistheaders.StickyListHeadersAdapter) list.getAdapter())
                .getHeaderView(position, null, list);
        return ((TextView) h.findViewById(R.id.task_header_text)).getText().toString();
    }

    static String weekday(Calendar c) {
        return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, java.util.Locale.getDefault());
    }

    // Job 1
    @Test
    public void listsGroupUndoneTasksByDateAndDoneOnesUnderDone() {
        // No exams yet: the empty view offers a new exam.
        MainActivity b = main(4);
        loaded(b.getSupportFragmentManager().findFragmentById(R.id.main_content));
        assertEquals(View.VISIBLE, b.findViewById(android.R.id.empty).getVisibility());
        withText(b.findViewById(R.id.main_content), "New exam").performClick();
        Task created = editorStarted(b);
        assertEquals(1, created.getType());
        assertEquals(tid(), created.getTimetableId());

        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("taskthirdinfo", "type").commit();
        add("Late", 0, -3, false, "Maths", "Worksheet");
        add("Now", 0, 0, false, "Maths", "");
        add("Next", 0, 1, false, "Maths", "");
        add("Soon", 0, 3, false, "Maths", "");
        add("Later", 0, 10, false, "Maths", "");
        add("Finished", 0, 2, true, "Maths", "");
        add("Test", 1, 2, false, "Maths", "");

        MainActivity a = main(3);
        loaded(a.getSupportFragmentManager().findFragmentById(R.id.main_content));
        StickyListHeadersListView list = a.findViewById(android.R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Overdue", header(list, 0));
        assertEquals("Today", header(list, 1));
        assertEquals("Tomorrow", header(list, 2));
        Calendar c = TimeUtil.getUTCCalendar();
        c.setTimeInMillis(day(3));
        assertEquals(weekday(c) + ", in 3 days", header(list, 3));
        c.setTimeInMillis(day(10));
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(a);
        df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        assertEquals(weekday(c) + ", " + df.format(c.getTime()), header(list, 4));
        assertEquals("Done", header(list, 5));
        // "taskthirdinfo" other than "subject" shows the custom type.
        assertNotNull(withText(list, "Worksheet"));
        assertNull(withText(list, "Maths"));
    }

    static Fragment content(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The list row showing this text. */
    static View row(StickyListHeadersListView list, String text) {
        View v = withText(list, text);
        assertNotNull(text, v);
        while (v.getParent() != list.getWrappedList()) v = (View) v.getParent();
        return v;
    }

    static void click(StickyListHeadersListView list, String text, boolean longPress) {
        ListView wrapped = list.getWrappedList();
        View row = row(list, text);
        int position = wrapped.getPositionForView(row);
        if (longPress) {
            wrapped.getOnItemLongClickListener().onItemLongClick(wrapped, row, position, 0);
        } else {
            wrapped.performItemClick(row, position, 0);
        }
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
        row(list, "Essay").findViewById(R.id.task_item_check).performClick();
        assertTrue(stored("Essay").getDone());
        shadowOf(Looper.getMainLooper()).idle();
        View decor = a.getWindow().getDecorView();
        assertNotNull(withText(decor, "Task marked as done"));
        a.findViewById(R.id.snackbar_action).performClick();
        assertFalse(stored("Essay").getDone());
    }

    // Job 3
    @Test
    public void detailShowsTheTaskAndItsCheckBoxEditAndDeleteWork() {
        Task t = new Task(0, UUID.randomUUID().toString(), tid(), 1, "Chapter 4", day(5), false,
                "Biology", BLUE, "Oral", "Bring notes");
        TimetableProviderCUD.createTask(app(), t);
        MainActivity a = main(4);
        loaded(content(a));
        click(a.findViewById(android.R.id.list), "Chapter 4", false);
        TaskDetailFragment detail = (TaskDetailFragment)
                a.getSupportFragmentManager().findFragmentById(R.id.main_detail);
        loaded(detail);
        View v = detail.getView();
        java.text.DateFormat df = android.text.format.DateFormat.getLongDateFormat(a);
        df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        assertEquals("Biology", text(v, R.id.task_detail_subject));
        assertEquals(df.format(day(5)), text(v, R.id.task_detail_date_text));
        assertEquals("Oral", text(v, R.id.task_detail_type_text));
        assertEquals("Chapter 4", text(v, R.id.task_detail_name_text));
        assertEquals("Bring notes", text(v, R.id.task_detail_notes_text));
        CheckBox done = v.findViewById(R.id.task_detail_done);
        assertFalse(done.isChecked());

        done.performClick();
        await(() -> stored("Chapter 4").getDone());

        Toolbar toolbar = v.findViewById(R.id.task_detail_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.task_detail_edit, 0);
        assertEquals(t.getId(), editorStarted(a).getId());

        toolbar.getMenu().performIdentifierAction(R.id.task_detail_delete, 0);
        await(() -> stored("Chapter 4") == null);
        assertNull(a.getSelectedObject());
        assertNotNull(withText(a.getWindow().getDecorView(), a.getString(R.string.main_taskdeleted)));
    }

    // Job 5
    @Test
    public void actionModeEditsOneAndDeletesSeveralWithUndoAndSearchFindsTasks() {
        Task essay = add("Essay", 0, 1, false, "English", "");
        add("Poem", 0, 2, false, "English", "");
        add("Sums", 0, 2, false, "Maths", "");
        System.out.println("DBG added " + android.database.DatabaseUtils.dumpCursorToString(app().getContentResolver().query(Uri.parse("content://com.dorderex.timetable.TimetableProvider/tasks"), new String[]{"_id","tname","json","deleted"}, null, null, null)));
        MainActivity a = main(3);
        System.out.println("DBG main " + stored());
        loaded(content(a));
        StickyListHeadersListView list = a.findViewById(android.R.id.list);
        View decor = a.getWindow().getDecorView();

        click(list, "Essay", true);
        press(decor, "Edit");
        assertEquals(essay.getId(), editorStarted(a).getId());

        System.out.println("DBG before " + stored().size());
        click(list, "Essay", true);
        System.out.println("DBG after lp " + stored().size());
        click(list, "Poem", false);
        System.out.println("DBG after click " + stored().size());
        assertNull(withText(decor, "Edit"));
        System.out.println("DBG sel " + ((TasksListFragment) content(a)).actionMode);
        press(decor, "Delete");
        System.out.println("DBG sel " + ((TasksListFragment) content(a)).actionMode + " " + stored());
        await(() -> stored().size() == 1);
        a.findViewById(R.id.snackbar_action).performClick();
        assertEquals(3, stored().size());

        a.startSearchMode("ma");
        shadowOf(Looper.getMainLooper()).idle();
        loaded(content(a));
        StickyListHeadersListView results = a.findViewById(android.R.id.list);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Sums", ((Task) results.getAdapter().getItem(0)).getName());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
