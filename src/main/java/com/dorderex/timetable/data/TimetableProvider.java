/*
 * Routes content URIs for lessons, tasks, holidays, timetables and subjects to tables in the app's
 * SQLite database, and also serves search suggestions and lists of distinct values for
 * autocompletion. Each public entry point matches the URI to an integer code. Codes for a single
 * item first fold the last path segment into the selection as an equality on realid (or
 * timetable_id for timetables), then fall through to the code for the whole table. Reads go
 * through one private query helper that builds the SQL, registers a notification URI on the cursor
 * and moves it to the first row, while inserts, updates and deletes each call a small per-table
 * method on the writable database. The database is fetched from TimetableDatabase on every call,
 * so the only state kept here is the static matcher.
 */
package com.dorderex.timetable.data;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import com.dorderex.timetable.data.TimetableProviderContract.Holidays;
import com.dorderex.timetable.data.TimetableProviderContract.Lessons;
import com.dorderex.timetable.data.TimetableProviderContract.Subjects;
import com.dorderex.timetable.data.TimetableProviderContract.Tasks;
import com.dorderex.timetable.data.TimetableProviderContract.Timetables;

import static com.dorderex.timetable.data.TimetableProviderContract.AUTHORITY;

//Used to query the database
@SuppressLint("ApplySharedPref")
public class TimetableProvider extends ContentProvider {

    /**
     * Maps each path under AUTHORITY to the code that the switch statements below test; an
     * unregistered path gives NO_MATCH (-1), which every switch sends to its exception branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Codes come in pairs: the lower code is the whole table and the next code is one item
        // named by the "*" segment. For example, lessons gives 1 and lessons/abc gives 2;
        // timetables use 9 and 10.
        uriMatcher.addURI(AUTHORITY, "lessons", 1);
        uriMatcher.addURI(AUTHORITY, "lessons/*", 2);
        uriMatcher.addURI(AUTHORITY, "tasks", 3);
        uriMatcher.addURI(AUTHORITY, "tasks/*", 4);
        uriMatcher.addURI(AUTHORITY, "holidays", 5);
        uriMatcher.addURI(AUTHORITY, "holidays/*", 6);
        uriMatcher.addURI(AUTHORITY, "timetable", 9);
        uriMatcher.addURI(AUTHORITY, "timetable/*", 10);

        // search
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, 7);
        // The suggestion path is also the subjects path (see Subjects.CONTENT_URI), so codes 7 and
        // 8 serve both search and subject inserts, updates and deletes.
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 8);

        //autocompletion
        uriMatcher.addURI(AUTHORITY, "type", 15);
        // Codes 15 to 18 return one row per distinct value of a column, for autocompletion; they
        // take no item segment.
        uriMatcher.addURI(AUTHORITY, "room", 16);
        uriMatcher.addURI(AUTHORITY, "teacher", 17);
        uriMatcher.addURI(AUTHORITY, "customtype", 18);
    }

    @Override
    public boolean onCreate() {
        // No setup happens here; the database is reached through db() only when a call arrives.
        return true;
    }

    //Return the result of a query (Lessons, Tasks, Holidays, Timetables, Subjects, Type, Room, Teacher, Custom type)
    //The query supports filters (selection)
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // This stays empty for code 7, so the LIKE pattern becomes "%" and matches every subject
        // with a non-null name.
        String suggestQuery = "";
        // The missing breaks are needed: each single-item case narrows the selection and then runs
        // into the table case below it, so both share one query call.
        switch (uriMatcher.match(uri)) {
            //Lessons
            case 2:
                selection = getSelectionString(selection, uri.getPathSegments().get(1));
            case 1:
                return query("lessons", projection, selection, selectionArgs, null, sortOrder, Lessons.CONTENT_URI);
            //Tasks
            case 4:
                selection = getSelectionString(selection, uri.getPathSegments().get(1));
            case 3:
                return query("tasks", projection, selection, selectionArgs, null, sortOrder, Tasks.CONTENT_URI);
            //Holidays
            case 6:
                selection = getSelectionString(selection, uri.getPathSegments().get(1));
            case 5:
                return query("holidays", projection, selection, selectionArgs, null, sortOrder, Holidays.CONTENT_URI);
            //Timetables
            case 10:
                selection = getTimetableSelectionString(selection, uri.getPathSegments().get(1));
            case 9:
                return query("timetable", projection, selection, selectionArgs, null, sortOrder, Timetables.CONTENT_URI);
            //Search
            case 8:
                suggestQuery = uri.getLastPathSegment();
            case 7:
                // The new placeholder comes first, which is why addToArray puts its argument at
                // index 0. Example: selection "x=?" with args ["1"] and path segment "Ma" gives
                // "lsubject LIKE ? AND x=?" with ["Ma%", "1"].
                selection = "lsubject LIKE ?" + (selection == null ? "" : " AND " + selection);
                selectionArgs = addToArray(selectionArgs, suggestQuery + "%");
                // The aliases map subject columns onto the SearchManager suggestion columns, and
                // the raw columns are returned again under their own names.
                String[] columns = new String[]{"_id",
                        "lsubject AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                        "labbreviation AS " + SearchManager.SUGGEST_COLUMN_TEXT_2,
                        "lcolor AS " + SearchManager.SUGGEST_COLUMN_ICON_1,
                        "_id",
                        "json",
                        "lsubject",
                        "labbreviation",
                        "lcolor"};
                // Grouping by lsubject gives one suggestion per subject name; here the request URI
                // itself becomes the notification URI.
                return query("subjects", columns, selection, selectionArgs, "lsubject", "lsubject ASC", uri);
            case 15: {
                // Only rows whose deleted column equals the string "false" are offered. The
                // caller's selection is wrapped in parentheses so that an OR inside it cannot get
                // around the deleted filter.
                selection = "deleted=?" + (selection == null ? "" : " AND ("
                        + selection + ")");
                selectionArgs = addToArray(selectionArgs, Boolean.toString(false));
                // Grouping by ltype makes each type appear once, in alphabetical order. The cursor
                // is registered on Lessons.CONTENT_URI, so lesson changes announced by
                // TimetableProviderCUD refresh it.
                Cursor cursor = query("lessons", new String[]{"_id", "ltype"}, selection, selectionArgs,
                        "ltype", "ltype ASC", Lessons.CONTENT_URI);
                cursor.moveToFirst();
                return cursor;
            }
            case 16: {
                selection = "deleted=?" + (selection == null ? "" : " AND ("
                        + selection + ")");
                selectionArgs = addToArray(selectionArgs, Boolean.toString(false));
                Cursor cursor = query("lessons", new String[]{"_id", "lroom"}, selection, selectionArgs,
                        "lroom", "lroom ASC", Lessons.CONTENT_URI);
                cursor.moveToFirst();
                return cursor;
            }
            case 17: {
                selection = "deleted=?" + (selection == null ? "" : " AND ("
                        + selection + ")");
                selectionArgs = addToArray(selectionArgs, Boolean.toString(false));
                Cursor cursor = query("lessons", new String[]{"_id", "lteacher"}, selection, selectionArgs,
                        "lteacher", "lteacher ASC", Lessons.CONTENT_URI);
                cursor.moveToFirst();
                return cursor;
            }
            case 18: {
                selection = "deleted=?" + (selection == null ? "" : " AND ("
                        + selection + ")");
                selectionArgs = addToArray(selectionArgs, Boolean.toString(false));
                // This follows the same pattern as the lesson lists, but reads the tasks table and
                // is notified through Tasks.CONTENT_URI.
                Cursor cursor = query("tasks", new String[]{"_id", "tcustomtype"}, selection, selectionArgs,
                        "tcustomtype", "tcustomtype ASC", Tasks.CONTENT_URI);
                cursor.moveToFirst();
                return cursor;
            }
        }

        // Reached for any code without a case above, including NO_MATCH.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    //Put an entry in front of an array
    private String[] addToArray(String[] selectionArgs, String arg) {
        // A null or empty array becomes a one-element array. Otherwise the result is one longer;
        // for example, ["1","2"] plus "a%" gives ["a%","1","2"], and the input array is left
        // unchanged.
        if (selectionArgs == null || selectionArgs.length == 0) {
            return new String[]{arg};
        }
        String[] newSelectionArgs = new String[selectionArgs.length + 1];
        newSelectionArgs[0] = arg;
        System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
        return newSelectionArgs;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Returns the same directory MIME type for every URI, whatever it matches.
        return "vnd.android.cursor.dir/vnd.dorderex.timetable.item";
    }

    //Insert items into the database
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {

        // Only whole-table codes accept inserts; a single-item URI such as lessons/abc, or an
        // autocompletion path, throws.
        switch (uriMatcher.match(uri)) {
            case 1:
                return insertLesson(values);

            case 3:
                return insertTask(values);

            case 5:
                return insertHolidays(values);

            case 7:
                return insertSubject(values);

            case 9:
                //noinspection MagicNumber
                values.put("ttactive", 0);
                return insertTimetable(values);

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Uses the same folding as query: single-item codes add the realid or timetable_id filter
        // and fall through to the table update. The result is the number of changed rows.
        switch (uriMatcher.match(uri)) {
            case 2:
                selection = getSelectionString(selection, uri.getPathSegments().get(1));
            case 1:
                return updateLesson(values, selection, selectionArgs);

            case 4:
                selection = getSelectionString(selection, uri.getPathSegments().get(1));
            case 3:
                return updateTask(values, selection, selectionArgs);

            case 6:
                selection = getSelectionString(selection, uri.getPathSegments().get(1));
            case 5:
                return updateHolidays(values, selection, selectionArgs);

            case 8:
                selection = getSelectionString(selection, uri.getPathSegments().get(1));
            case 7:
                return updateSubject(values, selection, selectionArgs);

            case 10:
                selection = getTimetableSelectionString(selection, uri.getPathSegments().get(1));
            case 9:
                return updateTimetable(values, selection, selectionArgs);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Mirrors update and returns the number of deleted rows; a table code with a null
        // selection removes every row of that table.
        switch (uriMatcher.match(uri)) {
            case 2:
                selection = getSelectionString(selection, uri.getPathSegments().get(1));
            case 1:
                return deleteLesson(selection, selectionArgs);

            case 4:
                selection = getSelectionString(selection, uri.getPathSegments().get(1));
            case 3:
                return deleteTask(selection, selectionArgs);

            case 6:
                selection = getSelectionString(selection, uri.getPathSegments().get(1));
            case 5:
                return deleteHolidays(selection, selectionArgs);

            case 8:
                selection = getSelectionString(selection, uri.getPathSegments().get(1));
            case 7:
                return deleteSubject(selection, selectionArgs);

            case 10:
                selection = getTimetableSelectionString(selection, uri.getPathSegments().get(1));
            case 9:
                return deleteTimetable(selection, selectionArgs);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private String getSelectionString(String selection, String id) {
        // The id is quoted with sqlEscapeString instead of being bound, so selectionArgs still
        // line up only with the caller's placeholders. Example: id "a'b" with selection
        // "deleted=0" gives "realid = 'a''b' AND (deleted=0)"; an empty or null selection adds
        // nothing.
        return "realid = " + DatabaseUtils.sqlEscapeString(id) + (TextUtils.isEmpty(selection) ? "" : " AND ("
                + selection + ')');
    }

    private String getTimetableSelectionString(String selection, String id) {
        // Same as getSelectionString, but keyed on timetable_id, the column that timetable URIs
        // address.
        return "timetable_id = " + DatabaseUtils.sqlEscapeString(id) + (TextUtils.isEmpty(selection) ? "" : " AND ("
                + selection + ')');
    }

    private Cursor query(String table, String[] columns, String selection,
                         String[] selectionArgs, String groupBy, String sortOrder, Uri notificationUri) {
        // A null groupBy or sortOrder leaves that clause out; selectionArgs must hold one value
        // per "?" in selection, in the same order.
        SupportSQLiteQuery query =
                SupportSQLiteQueryBuilder
                        .builder(table)
                        .columns(columns)
                        .selection(selection, selectionArgs)
                        .groupBy(groupBy)
                        .orderBy(sortOrder)
                        .create();
        // Gets the readable database through the helper of the TimetableDatabase instance, on each
        // call.
        Cursor cursor = db().helper.getReadableDatabase().query(query);
        // When ContentResolver.notifyChange is later called for notificationUri, holders of this
        // cursor are told that the data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);
        // Callers can read the first row without moving the cursor first; on an empty result
        // moveToFirst returns false and the cursor stays before the first row.
        cursor.moveToFirst();
        return cursor;
    }

    private Uri insertLesson(ContentValues values) {
        // CONFLICT_NONE applies no conflict algorithm; the row id that insert returns is appended
        // to the content URI handed back.
        long lessonId = db().helper.getWritableDatabase().insert("lessons", SQLiteDatabase.CONFLICT_NONE,
                values);
        return ContentUris.withAppendedId(Lessons.CONTENT_URI, lessonId);
    }

    private Uri insertTask(ContentValues values) {
        long taskId = writableDb().insert("tasks", SQLiteDatabase.CONFLICT_NONE, values);
        return ContentUris.withAppendedId(Tasks.CONTENT_URI, taskId);
    }

    private Uri insertHolidays(ContentValues values) {
        long holidaysId = writableDb().insert("holidays", SQLiteDatabase.CONFLICT_NONE, values);
        return ContentUris.withAppendedId(Holidays.CONTENT_URI, holidaysId);
    }

    private Uri insertTimetable(ContentValues values) {
        long timetableId = writableDb().insert("timetable", SQLiteDatabase.CONFLICT_NONE, values);
        return ContentUris.withAppendedId(Timetables.CONTENT_URI, timetableId);
    }

    private Uri insertSubject(ContentValues values) {
        long subjectId = writableDb().insert("subjects", SQLiteDatabase.CONFLICT_NONE, values);
        return ContentUris.withAppendedId(Subjects.CONTENT_URI, subjectId);
    }

    private int updateLesson(ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; selection already carries any id filter that
        // update() added.
        return writableDb().update("lessons", SQLiteDatabase.CONFLICT_NONE, values, selection, selectionArgs);
    }

    private int updateTask(ContentValues values, String selection, String[] selectionArgs) {
        return writableDb().update("tasks", SQLiteDatabase.CONFLICT_NONE, values, selection, selectionArgs);
    }

    private int updateHolidays(ContentValues values, String selection, String[] selectionArgs) {
        return writableDb().update("holidays", SQLiteDatabase.CONFLICT_NONE, values, selection, selectionArgs);
    }

    private int updateTimetable(ContentValues values, String selection, String[] selectionArgs) {
        return writableDb().update("timetable", SQLiteDatabase.CONFLICT_NONE, values, selection, selectionArgs);
    }

    private int updateSubject(ContentValues values, String selection, String[] selectionArgs) {
        return writableDb().update("subjects", SQLiteDatabase.CONFLICT_NONE, values, selection, selectionArgs);
    }

    private int deleteLesson(String selection, String[] selectionArgs) {
        return writableDb().delete("lessons", selection, selectionArgs);
    }

    private int deleteTask(String selection, String[] selectionArgs) {
        return writableDb().delete("tasks", selection, selectionArgs);
    }

    private int deleteHolidays(String selection, String[] selectionArgs) {
        return writableDb().delete("holidays", selection, selectionArgs);
    }

    private int deleteTimetable(String selection, String[] selectionArgs) {
        return writableDb().delete("timetable", selection, selectionArgs);
    }

    private int deleteSubject(String selection, String[] selectionArgs) {
        return writableDb().delete("subjects", selection, selectionArgs);
    }

    /**
     * Every write helper goes through here, so all writes use the database returned by db().
     */
    private SupportSQLiteDatabase writableDb() {
        return db().helper.getWritableDatabase();
    }

    private TimetableDatabase db() {
        // The database is looked up on each call through the provider's context rather than kept
        // in a field.
        return TimetableDatabase.getDatabase(getContext());
    }
}
