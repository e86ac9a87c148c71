/*
 * Exercises the timetable data layer end to end under Robolectric, going only through
 * TimetableProviderQueries, TimetableProviderCUD, SaveService and the ContentResolver. Each test
 * resets the provider's static database before and after, so the first query in a test creates or
 * upgrades timetable.db. The upgrade tests first write an older schema straight into timetable.db
 * with SQLiteDatabase and close it, so the next provider call runs the upgrade path. Helpers turn
 * ObjectCursors into lists of models and close them, build lessons and tasks with fixed defaults,
 * and read the provider's own connection to check schema version 50 and the set of user tables.
 */
package com.dorderex.timetable.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.dorderex.timetable.TimetableApp;
import com.dorderex.timetable.data.converter.SubjectDb;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Subject;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.data.model.Timetable;
import com.dorderex.timetable.modules.legacy.compat.impl.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The data layer through the real TimetableApp, TimetableProvider and ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableDataTest {
    /**
     * Epoch milliseconds at a UTC midnight, so adding whole multiples of DAY lands on later
     * midnights; the upgrade test depends on this with the default zone set to UTC.
     */
    private static final long MAR_5_2019 = 1551744000000L; // 2019-03-05 00:00 UTC
    /**
     * HOUR is 3,600,000 ms and DAY is 86,400,000 ms; both are long, so products such as 120 * DAY
     * are computed in long arithmetic without overflow.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /**
     * Robolectric's application for this test; the first test asserts that it is a TimetableApp,
     * so the app's own startup runs.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Drops any database left by an earlier test, whose data directory is gone, so the first
        // provider call here opens a new file.
        TestDatabase.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the helper this test opened, so the next test does not inherit its connection
        // through the static field.
        TestDatabase.reset();
    }

    // Job 1
    @Test
    public void firstStartCreatesDatabaseWithDefaultTimetable() {
        assertTrue(app instanceof TimetableApp);
        // This load is the first provider access, so it is what creates the database and its
        // default timetable.
        List<Timetable> timetables = models(TimetableProviderQueries.getTimetablesCursorLoader(app).loadInBackground());

        assertEquals(1, timetables.size());
        assertEquals(app.getString(R.string.default_timetable), timetables.get(0).getName());
        assertNotNull(timetables.get(0).getId());
        // The new timetable's id is stored in the default preferences under current_timetable, and
        // getActiveTimetableId returns the same id.
        assertEquals(timetables.get(0).getId(), PreferenceManager.getDefaultSharedPreferences(app)
                .getString("current_timetable", null));
        assertEquals(timetables.get(0).getId(), TimetableProviderQueries.getActiveTimetableId(app));

        // Reads the provider's own singleton connection instead of opening a second one on the
        // same file.
        SupportSQLiteDatabase db = openedDatabase();
        assertEquals(50, db.getVersion());
        assertTrue(app.getDatabasePath("timetable.db").exists());
        // userTables leaves out android_metadata and sqlite_sequence, so exactly these five tables
        // must remain.
        assertEquals(set("lessons", "tasks", "holidays", "subjects", "timetable"), userTables(db));
    }

    // With a notification on, creation starts the alarm chain by broadcast, after the database
    // exists.
    @Test
    public void creationWithLessonNotificationsOnSetsTheAlarmOnceDelivered() {
        // commit writes synchronously, so the flag is already stored when the next line opens the
        // database.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_lessons", true).commit();
        List<Timetable> timetables = models(TimetableProviderQueries.getTimetablesCursorLoader(app).loadInBackground());
        assertEquals(50, openedDatabase().getVersion());
        assertEquals(timetables.get(0).getId(), TimetableProviderQueries.getActiveTimetableId(app));

        // Running the main looper's pending work delivers the broadcast; the alarm is only
        // expected after this.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The first scheduled alarm's PendingIntent must carry the taskexam action.
        assertEquals("taskexam", shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getAction());
    }

    // Job 2: lessons and timetables
    @Test
    public void lessonsAndTimetablesAreCreatedUpdatedAndDeleted() {
        String tt = activeTimetable();
        // The arguments are timetable, subject, week, day, lesson number and start minute; Maths
        // is in week 0 on day 2 from minute 480 to 525.
        TimetableProviderCUD.createLesson(app, lesson(tt, "Maths", 0, 2, 1, 480));
        // Art is in week 2 only, so it appears on day 2 of week 2 but not of week 1.
        TimetableProviderCUD.createLesson(app, lesson(tt, "Art", 2, 2, 2, 540));
        // Music is on day 3, so the day 2 query skips it, but the week query counts it.
        TimetableProviderCUD.createLesson(app, lesson(tt, "Music", 0, 3, 1, 480));
        // Lesson number 16 is past the limit of 15, so Late is counted by getLessonCount but no
        // day or week query lists it.
        TimetableProviderCUD.createLesson(app, lesson(tt, "Late", 0, 2, 16, 1400));
        // Belongs to the timetable "other", so no query for tt sees it.
        TimetableProviderCUD.createLesson(app, lesson("other", "Maths", 0, 2, 1, 480));

        // week 1, Tuesday: only the every-week lesson within the lesson limit of 15
        List<Lesson> day = models(TimetableProviderQueries.getDayCursor(app, 1, 2, tt));
        assertEquals(1, day.size());
        Lesson maths = day.get(0);
        assertEquals("Maths", maths.getSubject());
        assertNotNull(maths.getId());
        // Week 2, day 2 gives Maths (week 0 shows in every week) plus Art, so 2 rows.
        assertEquals(2, models(TimetableProviderQueries.getDayCursor(app, 2, 2, tt)).size());
        // Week 1 lists Maths and Music; Art is only in week 2 and Late is over the limit, so 2
        // rows.
        assertEquals(2, models(TimetableProviderQueries.getWeekCursorLoader(app, 1, tt).loadInBackground()).size());
        // Counts Maths, Art, Music and Late in tt; the lesson in "other" is left out, giving 4.
        assertEquals(4, TimetableProviderQueries.getLessonCount(app, tt));

        // Keeps the row id and id so the update targets the existing row, and changes colour,
        // room, type and teacher while leaving week 0, day 2.
        Lesson moved = new Lesson(maths.getRowId(), maths.getId(), tt, "Maths", "Ma", 5, 0, 2, 1,
                480, 525, "B12", "Lecture", "Smith");
        TimetableProviderCUD.updateLesson(app, moved);
        // Looking up by id and comparing with equals checks that every field round-trips through
        // the provider.
        assertEquals(moved, models(TimetableProviderQueries.getLessonCursorLoader(app, maths.getId())
                .loadInBackground()).get(0));

        TimetableProviderCUD.deleteLesson(app, moved);
        assertEquals(0, models(TimetableProviderQueries.getDayCursor(app, 1, 2, tt)).size());

        // Row id 0 and a null id mark a new row; the provider assigns the id, and the next load
        // lists the new timetable first.
        TimetableProviderCUD.createTimetable(app, new Timetable(0, null, "A-levels"));
        List<Timetable> timetables = models(TimetableProviderQueries.getTimetablesCursorLoader(app).loadInBackground());
        assertEquals(2, timetables.size());
        Timetable second = timetables.get(0);
        assertEquals("A-levels", second.getName());
        TimetableProviderCUD.updateTimetable(app, new Timetable(second.getRowId(), second.getId(), "Year 13"));
        // Index 1 is the default timetable, so only the renamed one is left.
        TimetableProviderCUD.deleteTimetable(app, timetables.get(1));
        timetables = models(TimetableProviderQueries.getTimetablesCursorLoader(app).loadInBackground());
        assertEquals(1, timetables.size());
        assertEquals("Year 13", timetables.get(0).getName());
    }

    // Job 2: tasks and holidays
    @Test
    public void tasksAndHolidaysAreCreatedUpdatedAndDeleted() {
        String tt = activeTimetable();
        // The arguments are timetable, type, name and date; Sheet 3 has type 0 and Finals has type
        // 1.
        TimetableProviderCUD.createTask(app, task(tt, 0, "Sheet 3", MAR_5_2019));
        TimetableProviderCUD.createTask(app, task(tt, 1, "Finals", MAR_5_2019 + DAY));

        // With the second int at 0 and done false only the type 0 task comes back; with it at 1
        // both tasks do.
        List<Task> open = models(TimetableProviderQueries.getTasksCursor(app, 0, 0, false, tt));
        assertEquals(1, open.size());
        assertEquals("Sheet 3", open.get(0).getName());
        assertEquals(2, models(TimetableProviderQueries.getTasksCursor(app, 0, 1, false, tt)).size());

        // withDone(true) gives the task marked done; it then leaves the open list and shows up
        // when the done flag is true.
        TimetableProviderCUD.updateTask(app, open.get(0).withDone(true));
        assertEquals(0, models(TimetableProviderQueries.getTasksCursor(app, 0, 0, false, tt)).size());
        List<Task> done = models(TimetableProviderQueries.getTasksCursor(app, 0, 0, true, tt));
        assertEquals(open.get(0).withDone(true), done.get(0));
        TimetableProviderCUD.deleteTask(app, done.get(0));
        // After the delete only Finals remains.
        assertEquals(1, models(TimetableProviderQueries.getTasksCursorLoader(app, 0, 1, tt).loadInBackground()).size());

        // The holiday runs from MAR_5_2019 to seven days later.
        TimetableProviderCUD.createHoliday(app, new Holiday(0, null, tt, "Easter", MAR_5_2019, MAR_5_2019 + 7 * DAY));
        // One day in falls inside the holiday; eight days in is past its end, so that query
        // returns nothing.
        List<Holiday> holidays = models(TimetableProviderQueries.getHolidaysForDateCursor(app, MAR_5_2019 + DAY, tt));
        assertEquals(1, holidays.size());
        assertEquals(0, models(TimetableProviderQueries.getHolidaysForDateCursor(app, MAR_5_2019 + 8 * DAY, tt)).size());

        Holiday easter = holidays.get(0);
        // Moving the end out to nine days brings the eight-day date inside the holiday.
        TimetableProviderCUD.updateHoliday(app, new Holiday(easter.getRowId(), easter.getId(), tt, "Spring", easter.getStart(), MAR_5_2019 + 9 * DAY));
        holidays = models(TimetableProviderQueries.getHolidaysForDateCursor(app, MAR_5_2019 + 8 * DAY, tt));
        assertEquals("Spring", holidays.get(0).getName());
        TimetableProviderCUD.deleteHoliday(app, holidays.get(0));
        // With false the loader lists every holiday, including term rows, so 0 confirms the
        // delete.
        assertEquals(0, models(TimetableProviderQueries.getHolidaysCursorLoader(app, false, tt).loadInBackground()).size());
    }

    // Job 2: notifications
    @Test
    public void changesNotifyTheirUrisAndReloadOpenLoaders() {
        String tt = activeTimetable();
        // Each delivery from the loader is appended in order, so the size counts loads and older
        // cursors stay around for the closed check.
        List<ObjectCursor<Lesson>> results = new ArrayList<>();
        ObjectCursorLoader<Lesson> loader = TimetableProviderQueries.getDayCursorLoader(app, 1, 2, tt);
        loader.registerListener(0, (l, data) -> results.add(data));
        // The load runs off the main thread; the listener only fires once the main looper runs,
        // which waitFor does.
        loader.startLoading();
        waitFor(() -> results.size() == 1);
        assertEquals(0, results.get(0).getCount());

        // The insert notifies the lessons URI and the started loader reloads, giving a second
        // delivery.
        TimetableProviderCUD.createLesson(app, lesson(tt, "Maths", 0, 2, 1, 480));
        waitFor(() -> results.size() == 2);
        assertEquals(1, results.get(1).getCount());
        assertEquals("Maths", results.get(1).getModel().getSubject());
        // Delivering the new cursor closes the one it replaces.
        assertTrue(results.get(0).isClosed());
        // Resetting the loader stops it reacting to the inserts below.
        loader.reset();

        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Clearing leaves only the notifications from the three inserts that follow.
        resolver.getNotifiedUris().clear();
        TimetableProviderCUD.createTask(app, task(tt, 0, "Sheet", MAR_5_2019));
        TimetableProviderCUD.createHoliday(app, new Holiday(0, null, tt, "Easter", MAR_5_2019, MAR_5_2019));
        TimetableProviderCUD.createTimetable(app, new Timetable(0, null, "Second"));
        List<String> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri notified : resolver.getNotifiedUris()) {
            uris.add(notified.uri.toString());
        }
        String base = TimetableProviderContract.CONTENT_URI + "/";
        // Each insert notifies exactly once, in call order, on its own table's path under
        // CONTENT_URI.
        assertEquals(List.of(base + "tasks", base + "holidays", base + "timetable"), uris);
    }

    // Job 3
    @Test
    public void saveServiceSavesLessonWithSubjectTaskAndHoliday() {
        String tt = activeTimetable();
        // setupService creates the service through its lifecycle; onHandleIntent is then called
        // directly, so each save finishes before the next line.
        SaveService service = Robolectric.setupService(SaveService.class);
        // Row id 0 and a null id describe a new subject, with colour 1.
        Subject maths = new Subject(0, null, tt, "Maths", "Ma", 1);
        // The intent goes through a Parcel, as startService would send it, so the extras must
        // survive marshalling.
        service.onHandleIntent(parcelled(SaveService.getSaveIntent(app, maths, lesson(tt, "Maths", 0, 2, 1, 480))));
        service.onHandleIntent(parcelled(SaveService.getSaveIntent(app, task(tt, 0, "Sheet", MAR_5_2019))));
        service.onHandleIntent(parcelled(SaveService.getSaveIntent(app, new Holiday(0, null, tt, "Easter", MAR_5_2019, MAR_5_2019))));

        Lesson saved = models(TimetableProviderQueries.getDayCursor(app, 1, 2, tt)).get(0);
        // Read through the raw subjects URI, since there is no query helper for subjects.
        List<Subject> subjects = subjects();
        assertEquals(1, subjects.size());
        // The stored subject keeps the colour it was saved with.
        assertEquals(1, subjects.get(0).getColor());
        assertEquals(1, models(TimetableProviderQueries.getTasksCursor(app, 0, 0, false, tt)).size());
        assertEquals(1, models(TimetableProviderQueries.getHolidaysForDateCursor(app, MAR_5_2019, tt)).size());

        // update: same lesson row and same subject row, new colour on both and on the task
        Lesson edited = new Lesson(saved.getRowId(), saved.getId(), tt, "Maths", "Ma", 2, 0, 2, 1,
                480, 525, "B12", "Lecture", "Smith");
        // The subject again has row id 0 and a null id but the same name, and the asserts below
        // show the service updates the one existing subject row instead of adding a second.
        service.onHandleIntent(parcelled(SaveService.getSaveIntent(app, new Subject(0, null, tt, "Maths", "Ma", 2), edited)));

        List<Lesson> lessons = models(TimetableProviderQueries.getDayCursor(app, 1, 2, tt));
        assertEquals(1, lessons.size());
        assertEquals(edited, lessons.get(0));
        subjects = subjects();
        assertEquals(1, subjects.size());
        assertEquals(2, subjects.get(0).getColor());
        // The task's subject is Maths, so its colour follows the subject's new colour 2.
        assertEquals(2, models(TimetableProviderQueries.getTasksCursor(app, 0, 0, false, tt)).get(0).getColor());
    }

    // Job 4
    @Test
    public void suggestionsReturnSubjectsMatchingThePrefix() {
        String tt = activeTimetable();
        // Maths is inserted twice to check how duplicates are handled.
        for (String name : new String[]{"Maths", "Maths", "Music", "Art"}) {
            // Inserts go straight through the ContentResolver with SubjectDb.toValues, not through
            // SaveService; the abbreviation is the name's first two letters.
            app.getContentResolver().insert(TimetableProviderContract.Subjects.CONTENT_URI,
                    SubjectDb.toValues(new Subject(0, null, tt, name, name.substring(0, 2), 3)));
        }
        // Appending text to the subjects URI makes a search suggestion query for that prefix, with
        // rows in SearchManager's suggestion columns.
        Cursor cursor = app.getContentResolver().query(
                Uri.withAppendedPath(TimetableProviderContract.Subjects.CONTENT_URI, "Ma"), null, null, null, null);
        // Only Maths starts with "Ma", and although it was inserted twice it comes back as a
        // single suggestion.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Maths", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("Ma", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        cursor.close();
        // Four inserts leave three rows, so the second Maths insert adds no row.
        assertEquals(3, subjects().size());
    }

    @Test
    public void termStartAndEndRowsBoundTheTerm() {
        String tt = activeTimetable();
        long termStart = MAR_5_2019, termEnd = MAR_5_2019 + 120 * DAY;
        // A holiday from 0 up to termStart is the row that marks the start of term.
        TimetableProviderCUD.createHoliday(app, new Holiday(0, null, tt, "Before term", 0, termStart));
        // A holiday from termEnd up to Long.MAX_VALUE is the row that marks the end of term.
        TimetableProviderCUD.createHoliday(app, new Holiday(0, null, tt, "After term", termEnd, Long.MAX_VALUE));
        TimetableProviderCUD.createHoliday(app, new Holiday(0, null, tt, "Easter", termStart + 30 * DAY, termStart + 40 * DAY));

        List<Holiday> start = models(TimetableProviderQueries.getTermStartCursorLoader(app, tt).loadInBackground());
        assertEquals(1, start.size());
        assertTrue(start.get(0).isTermStart());
        List<Holiday> end = models(TimetableProviderQueries.getTermEndCursorLoader(app, tt).loadInBackground());
        assertEquals(1, end.size());
        assertTrue(end.get(0).isTermEnd());
        // Long.MAX_VALUE must come back unchanged from storage.
        assertEquals(Long.MAX_VALUE, end.get(0).getEnd());

        // With true the term rows are left out and only Easter is listed; with false all three
        // are.
        List<Holiday> normal = models(TimetableProviderQueries.getHolidaysCursorLoader(app, true, tt).loadInBackground());
        assertEquals(1, normal.size());
        assertEquals("Easter", normal.get(0).getName());
        assertEquals(3, models(TimetableProviderQueries.getHolidaysCursorLoader(app, false, tt).loadInBackground()).size());

        // Ten days before term falls inside the before-term row.
        assertEquals("Before term", holidayOn(termStart - 10 * DAY, tt));
        assertEquals("Easter", holidayOn(termStart + 35 * DAY, tt));
        // Because its end is Long.MAX_VALUE, a date 400 days after term end still falls in the
        // after-term row.
        assertEquals("After term", holidayOn(termEnd + 400 * DAY, tt));
        // Twenty days into term no row matches, so holidayOn returns null.
        assertEquals(null, holidayOn(termStart + 20 * DAY, tt));
    }

    // Job 5: version 41 runs every upgrade step
    @Test
    public void version41IsUpgradedInPlace() {
        // The default zone is saved so the finally block can restore it for later tests.
        TimeZone zone = TimeZone.getDefault();
        // UTC makes the day rounding of the old task and holiday dates predictable.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Written straight to the file the provider opens, before any provider call, so the
            // helper later finds schema version 41.
            SQLiteDatabase old = app.openOrCreateDatabase("timetable.db", Context.MODE_PRIVATE, null);
            // No prefix and no tdriveids column, matching the tasks table before schema version
            // 42.
            createCurrentTables(old, "", false);
            // t1 is inserted twice; after the upgrade two timetables remain.
            for (String id : new String[]{"t1", "t1", "t2"}) {
                old.execSQL("INSERT INTO timetable (timetable_id, state, deleted, updated, ttname, ttactive) "
                        + "VALUES (?, 0, 'false', 0, 'School', 0)", new Object[]{id});
            }
            // Dates at 15:00 and 09:00 of the same day, inserted afternoon first.
            insertOldTask(old, "afternoon", MAR_5_2019 + 15 * HOUR);
            insertOldTask(old, "morning", MAR_5_2019 + 9 * HOUR);
            // The json column holds t1, the timetable id the later queries ask for; the end is
            // 14:00, which the upgrade moves to the next midnight.
            old.execSQL("INSERT INTO holidays (hname, hstart, hend, json, realid, state, deleted, updated) "
                    + "VALUES ('Before term', 0, ?, 't1', 'h1', 0, 'false', 0)", new Object[]{MAR_5_2019 + 14 * HOUR});
            old.setVersion(41);
            // Closed so the provider's helper opens the file on its own and runs the upgrade.
            old.close();

            // This first provider call triggers the upgrade from 41 to 50.
            List<Task> tasks = models(TimetableProviderQueries.getTasksCursor(app, 0, 0, false, "t1"));
            assertEquals(50, openedDatabase().getVersion());
            assertEquals(2, tasks.size());
            // The morning task is listed first even though it was inserted second.
            assertEquals(MAR_5_2019, tasks.get(0).getDate()); // 09:00 goes back to the same day
            assertEquals(MAR_5_2019 + DAY, tasks.get(1).getDate()); // 15:00 goes on to the next day
            List<Holiday> term = models(TimetableProviderQueries.getTermStartCursorLoader(app, "t1").loadInBackground());
            // A start of 0 is already a midnight and stays 0.
            assertEquals(0, term.get(0).getStart());
            assertEquals(MAR_5_2019 + DAY, term.get(0).getEnd());
            assertEquals(2, models(TimetableProviderQueries.getTimetablesCursorLoader(app).loadInBackground()).size());
            // The upgrade adds tdriveids; the query needs that column and still finds both task
            // rows.
            Cursor driveIds = openedDatabase().query("SELECT tdriveids FROM tasks");
            assertEquals(2, driveIds.getCount());
            driveIds.close();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // Job 5: version 40 and older is rebuilt
    @Test
    public void version40IsRebuilt() {
        // A minimal lessons table, far from the current schema.
        SQLiteDatabase old = app.openOrCreateDatabase("timetable.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE lessons (_id integer primary key, lsubject text)");
        old.execSQL("INSERT INTO lessons (lsubject) VALUES ('Maths')");
        old.setVersion(40);
        old.close();

        // Opening through the provider rebuilds the database: the old lesson is gone and a single
        // default timetable is created and made active.
        List<Timetable> timetables = models(TimetableProviderQueries.getTimetablesCursorLoader(app).loadInBackground());
        assertEquals(1, timetables.size());
        assertEquals(timetables.get(0).getId(), TimetableProviderQueries.getActiveTimetableId(app));
        assertEquals(50, openedDatabase().getVersion());
        assertEquals(0, TimetableProviderQueries.getLessonCount(app, timetables.get(0).getId()));
        // The rebuilt lessons table accepts new lessons.
        TimetableProviderCUD.createLesson(app, lesson(timetables.get(0).getId(), "Art", 0, 2, 1, 480));
        assertEquals(1, TimetableProviderQueries.getLessonCount(app, timetables.get(0).getId()));
    }

    // The fix for a broken upgrade to version 46 puts the backup tables back
    @Test
    public void version46RestoresBackupTables() {
        SQLiteDatabase old = app.openOrCreateDatabase("timetable.db", Context.MODE_PRIVATE, null);
        // Backup tables with the old_ prefix, including tdriveids, and a plural old_timetables.
        createCurrentTables(old, "old_", true);
        // Stray tables named user, timetable and lesson; the final table set shows only the
        // current five remain afterwards.
        old.execSQL("CREATE TABLE user (_id integer primary key)");
        old.execSQL("CREATE TABLE timetable (_id integer primary key, name text)");
        old.execSQL("CREATE TABLE lesson (_id integer primary key, name text)");
        // The one backup timetable row the restore must bring back.
        old.execSQL("INSERT INTO old_timetables (timetable_id, state, deleted, updated, ttname, ttactive) "
                + "VALUES ('t1', 0, 'false', 0, 'Backup', 0)");
        old.setVersion(46);
        old.close();

        // The only timetable is the restored Backup, and no default timetable is added next to it.
        List<Timetable> timetables = models(TimetableProviderQueries.getTimetablesCursorLoader(app).loadInBackground());
        assertEquals(1, timetables.size());
        assertEquals("Backup", timetables.get(0).getName());
        assertEquals(set("lessons", "tasks", "holidays", "subjects", "timetable"), userTables(openedDatabase()));
    }

    private String activeTimetable() {
        // Opening the database stores the default timetable as the active one.
        models(TimetableProviderQueries.getTimetablesCursorLoader(app).loadInBackground());
        // The id must be read after the load above, since only opening the database stores it.
        return TimetableProviderQueries.getActiveTimetableId(app);
    }

    /**
     * Returns the provider's shared connection; callers must not close it, since the provider
     * keeps using it.
     */
    private SupportSQLiteDatabase openedDatabase() {
        return TimetableDatabase.getDatabase(app).helper.getReadableDatabase();
    }

    /**
     * Gives the name of the first holiday covering the date, or null when none does.
     */
    private String holidayOn(long date, String tt) {
        List<Holiday> holidays = models(TimetableProviderQueries.getHolidaysForDateCursor(app, date, tt));
        return holidays.isEmpty() ? null : holidays.get(0).getName();
    }

    /**
     * Wraps the raw cursor with SubjectDb as its converter, so models() can turn rows into
     * Subjects.
     */
    private List<Subject> subjects() {
        return models(new ObjectCursor<>(app.getContentResolver().query(
                TimetableProviderContract.Subjects.CONTENT_URI, null, null, null, null), SubjectDb.class));
    }

    /**
     * Walks from the first row until past the last, then closes the cursor, so callers must not
     * reuse it; an empty cursor is already after last, so the result is an empty list.
     */
    private static <T> List<T> models(ObjectCursor<T> cursor) {
        List<T> models = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            models.add(cursor.getModel());
        }
        cursor.close();
        return models;
    }

    private static Lesson lesson(String tt, String subject, int week, int day, int number, int start) {
        // The abbreviation is the subject's first two letters, so a subject shorter than two
        // characters makes substring throw; the lesson lasts 45 minutes with colour 1 and room A1.
        return new Lesson(0, null, tt, subject, subject.substring(0, 2), 1, week, day, number,
                start, start + 45, "A1", "Lecture", "Smith");
    }

    private static Task task(String tt, int type, String name, long date) {
        // A new open task with colour 1, subject Maths and empty trailing strings.
        return new Task(0, null, tt, type, name, date, false, "Maths", 1, "", "");
    }

    /** An intent arrives at a started service as a parcel, as startService sends it. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first written byte.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this class loader, Parcelable extras of the app's types could not be read back
        // from the copy.
        copy.setExtrasClassLoader(SaveService.class.getClassLoader());
        return copy;
    }

    /**
     * Polls every 5 ms for up to 10 seconds, running the main looper each round so loader results
     * are delivered, and fails with "timed out" past the deadline.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(List.of(names));
    }

    private static Set<String> userTables(SupportSQLiteDatabase db) {
        Set<String> tables = new HashSet<>();
        // android_metadata and sqlite_sequence are internal tables, so only the app's tables are
        // collected.
        Cursor cursor = db.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN "
                + "('android_metadata', 'sqlite_sequence')");
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        return tables;
    }

    /**
     * Builds a row in the tasks schema before version 42: the date is in milliseconds, done is the
     * text "false", and json holds the timetable id t1.
     */
    private static void insertOldTask(SQLiteDatabase db, String id, long date) {
        ContentValues values = new ContentValues();
        values.put("tname", id);
        values.put("ttype", 0);
        values.put("tsubject", "Maths");
        values.put("tdate", date);
        values.put("tdone", "false");
        values.put("tnotes", "");
        values.put("json", "t1");
        values.put("realid", id);
        values.put("state", 0);
        values.put("deleted", "false");
        values.put("updated", 0);
        values.put("tcolor", 1);
        values.put("tcustomtype", "");
        db.insert("tasks", null, values);
    }

    /**
     * The tables of createDatabase, named with a prefix (old_ gives the backups of version 46);
     * before version 42 tasks had no tdriveids.
     */
    private static void createCurrentTables(SQLiteDatabase db, String prefix, boolean driveIds) {
        // The lessons table of the current schema, with every column not null except _id.
        db.execSQL("CREATE TABLE " + prefix + "lessons (_id integer primary key autoincrement, lsubject text not null, "
                + "lcolor integer not null, lweek integer not null, lday integer not null, llesson integer not null, "
                + "labbreviation text not null, lroom text not null, ltype text not null, lteacher text not null, "
                + "lstart integer not null, lend integer not null, json text not null, realid text not null, "
                + "state integer not null, deleted text not null, updated integer not null, swweek text not null)");
        // The tdriveids column is added only when driveIds is true.
        db.execSQL("CREATE TABLE " + prefix + "tasks (_id integer primary key autoincrement, tname text not null, "
                + "ttype integer not null, tsubject text not null, tdate text not null, tdone text not null, "
                + "tnotes text not null, json text not null, realid text not null, state integer not null, "
                + "deleted text not null, updated integer not null, tcolor integer not null, "
                + "tcustomtype text not null, tdocumentids text" + (driveIds ? ", tdriveids text)" : ")"));
        db.execSQL("CREATE TABLE " + prefix + "holidays (_id integer primary key autoincrement, hname text not null, "
                + "hstart text not null, hend text not null, json text not null, realid text not null, "
                + "state integer not null, deleted text not null, updated integer not null)");
        db.execSQL("CREATE TABLE " + prefix + "subjects (_id integer primary key autoincrement, json text not null, "
                + "lsubject text not null, labbreviation text not null, lcolor integer not null)");
        // Without a prefix the table is timetable; the backup form is named timetables.
        db.execSQL("CREATE TABLE " + prefix + (prefix.isEmpty() ? "timetable" : "timetables")
                + " (_id integer primary key autoincrement, timetable_id text not null, state integer not null, "
                + "deleted text not null, updated integer not null, ttname text not null, ttactive integer not null)");
    }
}
