/*
 * Static helpers shared by the lesson screen tests: they write preferences, build and store
 * lessons in the active timetable, read one day's lessons back, start MainActivity on a chosen
 * screen, and run the main looper until a condition holds. Every lesson built or queried here goes
 * through tid(), which first opens the database, so the default active timetable always exists
 * before a row refers to it. Preferences are written with commit(), so they are stored before the
 * activity reads them. The view search helpers walk a view tree depth-first and return the first
 * view that matches.
 */
package com.dorderex.timetable.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.SaveService;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Subject;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Shared set-up of the lesson screen tests. */
final class LessonTestUtil {
    /**
     * Colour given to every lesson, subject and task the tests create.
     */
    static final int RED = 0xFFF44336;

    private LessonTestUtil() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The active timetable, which the database sets up when it is first opened. */
    static String tid() {
        // A throwaway query forces that first open; the cursor is closed at once because only the
        // side effect matters.
        TimetableProviderQueries.getDayCursor(app(), 0, 0, "").close();
        return TimetableProviderQueries.getActiveTimetableId(app());
    }

    static void allDays() {
        // Day indexes 0 to 6 cover the whole week, so no day's page or grid column is hidden.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putStringSet("enableddays",
                new HashSet<>(Arrays.asList("0", "1", "2", "3", "4", "5", "6"))).commit();
    }

    static void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    /** Lesson number n runs from 7:00 + n hours for 45 minutes. */
    static Lesson lesson(String subject, int week, int day, int number, String room, String type, String teacher) {
        // The abbreviation is the first four characters, or the whole name when shorter ("Art"
        // stays "Art"); a fresh UUID makes the second argument differ for every call. Times follow
        // the formula above, e.g. lesson 3 runs 600 to 645.
        return new Lesson(0, UUID.randomUUID().toString(), tid(), subject,
                subject.substring(0, Math.min(4, subject.length())), RED, week, day, number,
                420 + 60 * number, 465 + 60 * number, room, type, teacher);
    }

    static Lesson add(Lesson lesson) {
        TimetableProviderCUD.createLesson(app(), lesson);
        return lesson;
    }

    /** Saves a new lesson with its subject, as the editor does. */
    static void saveLesson(String subject, String abbreviation) {
        // The lesson is fixed at week 0, day 1, lesson 1, 480 to 525 minutes, and SaveService
        // handles the intent on the test thread, so both rows exist once this returns.
        Lesson lesson = new Lesson(0, null, tid(), subject, abbreviation, RED, 0, 1, 1, 480, 525, "", "", "");
        Robolectric.buildIntentService(SaveService.class, SaveService.getSaveIntent(app(),
                new Subject(0, null, tid(), subject, abbreviation, RED), lesson)).create().handleIntent();
    }

    static List<Lesson> day(int week, int day) {
        List<Lesson> result = new ArrayList<>();
        try (ObjectCursor<Lesson> c = TimetableProviderQueries.getDayCursor(app(), week, day, tid())) {
            // moveToPosition returns false past the last row, which ends the loop; an empty day
            // gives an empty list, and the cursor is closed by the try block.
            for (int n = 0; c.moveToPosition(n); n++) result.add(c.getModel());
        }
        return result;
    }

    static MainActivity main(int navigation) {
        // The navigation extra picks the first screen, and setup() takes the activity through
        // create, start and resume.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("navigation", navigation);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Intent editIntent(Lesson lesson) {
        android.os.Bundle b = new android.os.Bundle();
        UiUtil.putLesson(b, lesson);
        return new Intent(app(), LessonEditActivity.class).putExtras(b);
    }

    /** Runs the main looper until the loaders' background work has delivered. */
    static void await(BooleanSupplier condition) {
        // The loop polls for up to 10 seconds; each round runs the main looper so loader results
        // can be delivered, then sleeps 5 ms so their background threads can progress.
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
        // One more idle flushes whatever the last delivery posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String time(Context context, int minutes) {
        DateFormat f = android.text.format.DateFormat.getTimeFormat(context);
        // The formatter is pinned to UTC, so the expected time strings do not depend on the test
        // machine's zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return TimeUtil.getTimeString(f, minutes);
    }

    /** The first visible view under root showing exactly this text. */
    static View withText(View root, String text) {
        // Hidden views never match; contentEquals compares the characters, so styled text matches
        // as well. The search is depth-first, with the root checked first.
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

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first: the root itself counts, and null means no view of that type was found.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }
}
