/*
 * Robolectric tests drive the holiday list on the main screen, the holiday editor, and the places
 * where a holiday of today appears, all against a test database. Holidays are inserted through
 * TimetableProviderCUD and read back through the content provider by stored(), so assertions check
 * what was persisted rather than only what views show. Editor tests build HolidayEditActivity from
 * a holiday bundled with UiUtil.putHoliday and press save in its toolbar. runSave then runs the
 * SaveService intent the editor started, synchronously, before the result is read. Main-screen
 * tests read the editor's launch intent back with editorStarted.
 */
package com.dorderex.timetable.ui;

import static com.dorderex.timetable.ui.LessonTestUtil.withText;
import static com.dorderex.timetable.ui.TaskScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.SaveService;
import com.dorderex.timetable.data.TestDatabase;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.converter.HolidayDb;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/** The holiday list, the holiday editor and a holiday of today elsewhere (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class HolidayScreensTest {
    /**
     * Running the reset both before and after each test means every test starts from an empty
     * store and leaves none of its rows behind.
     */
    @Before
    @After
    public void freshDatabase() throws Exception {
        TestDatabase.reset();
    }

    static List<Holiday> stored() {
        List<Holiday> result = new ArrayList<>();
        // Only rows whose deleted column holds the string 'false' are returned, ordered by hstart,
        // so soft-deleted holidays drop out and the list comes back in start order.
        Cursor c = app().getContentResolver().query(
                Uri.parse("content://com.dorderex.timetable.TimetableProvider/holidays"),
                null, "deleted= 'false'", null, "hstart ASC");
        // Try-with-resources closes the cursor. The loop first moves to position -1 so that the
        // first moveToNext lands on row 0.
        try (ObjectCursor<Holiday> o = new ObjectCursor<>(c, HolidayDb.class)) {
            for (o.moveToPosition(-1); o.moveToNext(); ) result.add(o.getModel());
        }
        return result;
    }

    /**
     * Returns the first holiday with that name in start order, or null. A caller that dereferences
     * the result then fails with an exception when no such holiday is stored.
     */
    static Holiday stored(String name) {
        for (Holiday h : stored()) if (h.getName().equals(name)) return h;
        return null;
    }

    static Holiday add(String name, long start, long end) {
        // Each call gets a fresh random UUID, so two holidays added with the same name and dates
        // are still separate rows.
        Holiday h = new Holiday(0, UUID.randomUUID().toString(), tid(), name, start, end);
        TimetableProviderCUD.createHoliday(app(), h);
        return h;
    }

    static Holiday editorStarted(Activity a) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(HolidayEditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(21231, started.requestCode);
        // UiUtil.getHoliday reads back what UiUtil.putHoliday wrote, the same pairing that
        // editor() uses in the other direction.
        return UiUtil.getHoliday(started.intent.getExtras());
    }

    // Job 1
    @Test
    public void listShowsTermBoundsAndHolidaysAndPicksTermDates() {
        MainActivity a = main(5);
        loaded(content(a));
        assertEquals("-", text(a.findViewById(R.id.main_content), R.id.holiday_term_start_date));
        assertEquals("-", text(a.findViewById(R.id.main_content), R.id.holiday_term_end_date));

        // The empty list and the menu open a new holiday from today to the end of day six.
        press(a.findViewById(android.R.id.empty), "New holiday");
        Holiday created = editorStarted(a);
        // A null id marks a holiday that has not been stored yet, so the editor will insert rather
        // than update.
        assertNull(created.getId());
        assertEquals(day(0), created.getStart());
        // The end is one unit before day(7) starts, so the range covers days 0 through 6
        // inclusive.
        assertEquals(day(7) - 1, created.getEnd());
        assertTrue(shadowOf(a).clickMenuItem(R.id.main_newholiday));
        assertEquals(day(7) - 1, editorStarted(a).getEnd());

        Holiday summer = add("Summer", day(10), day(15) - 1);
        ListView list = a.findViewById(android.R.id.list);
        // The list refreshes after the provider insert rather than at once, so the test waits for
        // the row before checking it.
        await(() -> list.getCount() == 1);
        loaded(content(a));
        DateFormat format = utc(android.text.format.DateFormat.getDateFormat(a));
        View row = withText(list, "Summer");
        // The date text is a sibling of the name view, so the search starts at the row's parent.
        assertNotNull(withText((View) row.getParent(), TimeUtil.formatHoliday(a, format, summer)));

        // Term start on day 3.
        a.findViewById(R.id.holiday_term_start_bg).performClick();
        pick(day(3));
        View screen = a.findViewById(R.id.main_content);
        await(() -> format.format(day(3)).equals(text(screen, R.id.holiday_term_start_date)));

        // A term end picked before the term start moves the term start back.
        a.findViewById(R.id.holiday_term_end_bg).performClick();
        pick(day(1));
        // (Both rows shown again before the next pick, which then updates them.)
        await(() -> format.format(day(1)).equals(text(screen, R.id.holiday_term_end_date))
                && !format.format(day(3)).equals(text(screen, R.id.holiday_term_start_date)));
        // Picking a term end on day 1, before the start on day 3, leaves two stored markers with
        // open outer bounds.
        Holiday start = stored("Term start");
        Holiday end = stored("Term end");
        assertEquals(0, start.getStart());
        assertEquals(Long.MAX_VALUE, end.getEnd());
        // The term end holiday begins on day 2, the day after the picked last term day, and the
        // term start now ends before it.
        assertEquals(day(2), end.getStart());
        assertTrue(start.getEnd() < end.getStart());

        // A term start picked after the term end pushes the term end to six days later.
        a.findViewById(R.id.holiday_term_start_bg).performClick();
        pick(day(10));
        // Picking a term start on day 10 makes the term start holiday end at day(10) - 1. The term
        // end is pushed to begin on day(16), six days on.
        await(() -> stored("Term end").getStart() == day(16));
        assertEquals(day(10) - 1, stored("Term start").getEnd());
    }

    static HolidayEditActivity editor(Holiday holiday) {
        Bundle b = new Bundle();
        UiUtil.putHoliday(b, holiday);
        return Robolectric.buildActivity(HolidayEditActivity.class,
                new Intent(app(), HolidayEditActivity.class).putExtras(b)).setup().get();
    }

    /**
     * The save action is run through the toolbar menu directly, without a view click.
     */
    static void save(HolidayEditActivity e) {
        ((Toolbar) e.findViewById(R.id.holiday_edit_toolbar)).getMenu()
                .performIdentifierAction(R.id.holiday_edit_save, 0);
    }

    static Holiday runSave(HolidayEditActivity e, String name) {
        Intent service = shadowOf(e).getNextStartedService();
        assertEquals(SaveService.class.getName(), service.getComponent().getClassName());
        // Running the intent synchronously updates the store before stored(name) reads it.
        Robolectric.buildIntentService(SaveService.class, service).create().handleIntent();
        return stored(name);
    }

    // Job 2
    @Test
    public void editorRenamesAndRedatesAHolidayAndRefusesAnEmptyName() {
        Holiday summer = add("Summer", day(10), day(15) - 1);
        HolidayEditActivity e = editor(summer);
        DateFormat format = utc(android.text.format.DateFormat.getDateFormat(e));
        EditText name = e.findViewById(R.id.holiday_edit_name_text);
        assertEquals("Summer", name.getText().toString());
        assertEquals(format.format(day(10)), text(e.getWindow().getDecorView(), R.id.holiday_edit_start_text));
        // The stored end is day(15) - 1, but the editor shows day 14, the last included day.
        assertEquals(format.format(day(14)), text(e.getWindow().getDecorView(), R.id.holiday_edit_end_text));

        type(name, "");
        save(e);
        assertEquals("This field must not be empty", name.getError().toString());
        assertFalse(e.isFinishing());
        // An empty name leaves the editor open, shows a field error and starts no save request.
        assertNull(shadowOf(e).getNextStartedService());

        // A start after the end pulls the end to the same day.
        e.findViewById(R.id.holiday_edit_start_text).performClick();
        pick(day(20));
        // A start on day 20, after the shown end of day 14, moves the end to day 20. The saved end
        // is therefore day(21) - 1.
        assertEquals(format.format(day(20)), text(e.getWindow().getDecorView(), R.id.holiday_edit_end_text));
        type(name, "Winter");
        save(e);
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        Holiday saved = runSave(e, "Winter");
        // The same id and a single stored row show that saving updated the holiday in place
        // instead of adding one.
        assertEquals(summer.getId(), saved.getId());
        assertEquals(day(20), saved.getStart());
        assertEquals(day(21) - 1, saved.getEnd());
        assertEquals(1, stored().size());
    }

    // Job 3
    @Test
    public void longPressEditsOneOrDeletesSeveralWithUndo() {
        Holiday summer = add("Summer", day(10), day(15) - 1);
        add("Winter", day(30), day(35) - 1);
        MainActivity a = main(5);
        loaded(content(a));
        ListView list = a.findViewById(android.R.id.list);
        View decor = a.getWindow().getDecorView();

        // A long press, passed as true, starts selection; a plain click on Winter then adds it to
        // the selection.
        click(list, "Summer", true);
        press(decor, "Edit");
        assertEquals(summer.getId(), editorStarted(a).getId());

        click(list, "Summer", true);
        click(list, "Winter", false);
        // Edit is offered only while a single holiday is selected.
        assertNull(withText(decor, "Edit"));
        press(decor, "Delete");
        // The delete reaches the store asynchronously. The snackbar's undo then brings both rows
        // back into stored().
        await(() -> stored().isEmpty());
        a.findViewById(R.id.snackbar_action).performClick();
        assertEquals(2, stored().size());
    }

    // Job 4
    @Test
    public void aHolidayOfTodayShowsOnTheDashboardAndInTheDayPager() {
        // The dashboard looks for holidays only in a timetable with lessons.
        TaskScreensTest.physicsLesson(0);
        // A one-day holiday runs from day(0) to one unit before day(1).
        Holiday snow = add("Snow day", day(0), day(1) - 1);
        // The expected date text is built with the same UTC formatter as the screens, so both
        // sides format identically.
        String dates = TimeUtil.formatHoliday(app(), utc(android.text.format.DateFormat.getDateFormat(app())), snow);

        MainActivity dashboard = main(0);
        View content = dashboard.findViewById(R.id.main_content);
        await(() -> withText(content, "Snow day") != null);
        assertNotNull(withText(content, dates));

        MainActivity pager = main(1);
        loaded(content(pager));
        assertTrue(pager.findViewById(R.id.lesson_holiday).isShown());
        assertEquals("Snow day", text(pager.findViewById(R.id.main_content), R.id.lesson_holiday_name));
        assertEquals(dates, text(pager.findViewById(R.id.main_content), R.id.lesson_holiday_dates));
    }

    // Away from UTC, the local date decides: a zone whose date differs from UTC's now, an hour or
    // more from its midnight.
    @Test
    public void aHolidayOfTodayShowsInThePagerAndGridAwayFromUtc() {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Etc/GMT-14 is UTC+14 and Etc/GMT+12 is UTC-12. At 15:00 UTC the local time is 05:00 the
        // next day. At 03:00 UTC it is 15:00 the previous day. Either branch puts the local time
        // at least an hour away from midnight.
        TimeZone.setDefault(TimeZone.getTimeZone(utcHour >= 11 ? "Etc/GMT-14" : "Etc/GMT+12"));
        try {
            add("Snow day", day(0), day(1) - 1);
            for (int navigation : new int[]{1, 2}) {
                MainActivity a = main(navigation);
                loaded(content(a));
                assertTrue(a.findViewById(R.id.lesson_holiday).isShown());
            }
        } finally {
            // Restoring in finally keeps the changed zone from leaking into later tests, even when
            // an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    // Rules of the editor for an open end: the term start hides its start, and saving keeps the
    // stored end although the editor shows the displayable one.
    @Test
    public void termStartEditorHidesTheOpenStartAndKeepsTheStoredEnd() {
        // The term start holiday begins at 0, the open lower bound.
        Holiday start = add("Term start", 0, day(3) - 1);
        HolidayEditActivity e = editor(start);
        View root = e.getWindow().getDecorView();
        assertEquals(View.GONE, e.findViewById(R.id.holiday_edit_start_text).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.holiday_edit_start_icon).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.holiday_edit_start_divider).getVisibility());
        assertFalse(e.findViewById(R.id.holiday_edit_name_text).isEnabled());
        // For the term start the end field shows day(3), the day that the stored end of day(3) - 1
        // leads into.
        assertEquals(utc(android.text.format.DateFormat.getDateFormat(e)).format(day(3)),
                text(root, R.id.holiday_edit_end_text));

        save(e);
        Holiday saved = runSave(e, "Term start");
        assertEquals(0, saved.getStart());
        // Saving without changes keeps both stored bounds, not the shown date.
        assertEquals(day(3) - 1, saved.getEnd());
    }
}
