/*
 * Robolectric tests cover LessonEditActivity, opened either through UiUtil.createLesson on a plain
 * host activity or from an edit intent, with the database reset around each test. open() builds
 * the editor, takes the fragment's view as root and waits until the subject autocomplete has its
 * adapter, so interactions start only after the subject list has loaded. save() presses the first
 * toolbar item, lets the main looper run, and if a SaveService request was started runs it
 * synchronously. The saved lessons can then be read with day(week, day). The boolean it returns
 * lets tests tell a refused save from an accepted one.
 */
package com.dorderex.timetable.ui;

import static com.dorderex.timetable.ui.LessonTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorderex.timetable.common.colorpicker.ColorPicker;
import com.dorderex.timetable.data.SaveService;
import com.dorderex.timetable.data.TestDatabase;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.ui.widget.CheckedTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The lesson editor, started the way UiUtil starts it. */
@RunWith(RobolectricTestRunner.class)
public class LessonEditActivityTest {
    @Before
    @After
    public void freshDatabase() throws Exception {
        TestDatabase.reset();
    }

    private LessonEditActivity activity;
    private View root;

    /** Opens the editor for a new lesson of week 2, Wednesday, number 1 as UiUtil.createLesson does. */
    private void openNew() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtil.createLesson(host, tid(), 2, 3, 1);
        // The editor receives exactly the intent that createLesson built, taken from the host's
        // next activity started for a result.
        open(shadowOf(host).getNextStartedActivityForResult().intent);
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(LessonEditActivity.class, intent).setup().get();
        root = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        AutoCompleteTextView subject = root.findViewById(R.id.lesson_edit_subject_name);
        // The adapter is attached after the activity is set up, so tests wait for it rather than
        // finding a null adapter.
        await(() -> subject.getAdapter() != null);
    }

    private void type(int id, String text) {
        EditText edit = root.findViewById(id);
        // Focusing first makes a later focus move count as focus loss for this field, which
        // triggers the abbreviation default.
        edit.requestFocus();
        edit.setText(text);
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        // Idling runs work posted by the click before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses save and runs the SaveService request it started, if any. */
    private boolean save() {
        Toolbar toolbar = root.findViewById(R.id.lesson_edit_toolbar);
        // The first toolbar menu item is taken to be the save action.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Taking the next started service consumes it, so each save() sees only the request made
        // by this press.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        // No request means validation refused the save.
        if (service == null) return false;
        assertEquals(SaveService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(SaveService.class, service).create().handleIntent();
        return true;
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Job 4
    @Test
    public void createsALessonWithAutocompleteChoicesAndDefaultTimes() {
        pref("weekcycle", "2");
        pref("lessonlength", "45");
        // With lesson 3 starting at 600 and a length of 45, choosing lesson 3 should show 600 and
        // 600 + 45 = 645.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("lesson3start", 600).commit();
        saveLesson("Mathematics", "Math");
        openNew();
        assertEquals(ContextCompat.getColor(app(), R.color.blue1), ((ColorPicker) root.findViewById(R.id.lesson_edit_subject_color)).getColor());
        // The new lesson is for week 2 yet week_3 is checked, while clicking week_2 later saves
        // week 1. Each week view is one above the stored week.
        assertTrue(((CheckedTextView) root.findViewById(R.id.lesson_edit_week_3)).isChecked());
        assertTrue(((CheckedTextView) root.findViewById(R.id.lesson_edit_day_3)).isChecked());

        AutoCompleteTextView subject = root.findViewById(R.id.lesson_edit_subject_name);
        subject.setText("Mathematics");
        // Picking suggestion 0 fills in the stored subject's abbreviation and colour.
        subject.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Math", text(R.id.lesson_edit_subject_abbreviation));
        assertEquals(RED, ((ColorPicker) root.findViewById(R.id.lesson_edit_subject_color)).getColor());

        click(R.id.lesson_edit_week_2);
        click(R.id.lesson_edit_day_4);
        assertTrue(((CheckedTextView) root.findViewById(R.id.lesson_edit_week_2)).isChecked());
        // Checking another week unchecks the previous one.
        assertFalse(((CheckedTextView) root.findViewById(R.id.lesson_edit_week_3)).isChecked());
        click(R.id.lesson_edit_number);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals("Lesson 3", text(R.id.lesson_edit_number));
        assertEquals(time(activity, 600), text(R.id.lesson_edit_start));
        assertEquals(time(activity, 645), text(R.id.lesson_edit_end));

        assertTrue(save());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Lesson saved = day(1, 4).get(0);
        assertEquals("Mathematics", saved.getSubject());
        assertEquals("Math", saved.getAbbreviation());
        assertEquals(RED, saved.getColor());
        assertEquals(1, saved.getWeek());
        assertEquals(3, saved.getLesson());
        assertEquals(600, saved.getStart());
        assertEquals(645, saved.getEnd());
    }

    // The colour picker: after a shade is chosen by touch and another colour is set, setting the
    // first again moves the pointer back. Made in code without a scheme, a picker still works.
    @Test
    public void colorPickerPointerFollowsEachColorAndWorksWithoutAScheme() throws Exception {
        openNew();
        ColorPicker picker = root.findViewById(R.id.lesson_edit_subject_color);
        int[] shades = activity.getResources().getIntArray(R.array.lesson_colors);
        // The picker width is split evenly across the shades, and the touch at segment / 2 hits
        // the centre of the first shade.
        int segment = picker.getMeasuredWidth() / shades.length;
        assertTrue(segment > 0);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, segment / 2f, 10, 0));
        }
        // Advancing the clock a second lets the picker's delayed work finish before the colour is
        // set again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        picker.setColor(shades[2]);
        picker.setColor(shades[0]);
        // The pointer position is a private field of the picker's superclass, reached through
        // reflection.
        Field pointer = ColorPicker.class.getSuperclass().getDeclaredField("pointerPosition");
        pointer.setAccessible(true);
        assertEquals(segment / 2, ((Point) pointer.get(picker)).x);

        ColorPicker plain = new ColorPicker(activity);
        plain.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), 0);
        // A picker built in code, with no colour scheme, still measures and reports black.
        assertEquals(Color.BLACK, plain.getColor());
    }

    @Test
    public void missingSubjectOrAbbreviationSavesNothing() {
        openNew();
        // With an empty subject and abbreviation, the save is refused and both fields show an
        // error.
        assertFalse(save());
        assertEquals(activity.getString(R.string.lessonedit_nosubject), ((TextView) root.findViewById(R.id.lesson_edit_subject_name)).getError().toString());
        assertEquals(activity.getString(R.string.lessonedit_noabbr), ((TextView) root.findViewById(R.id.lesson_edit_subject_abbreviation)).getError().toString());
        assertFalse(activity.isFinishing());

        // The abbreviation defaults to the subject's first nine characters when it loses focus.
        type(R.id.lesson_edit_subject_name, "Geography lab");
        root.findViewById(R.id.lesson_edit_subject_abbreviation).requestFocus();
        // "Geography lab" loses focus and its first nine characters, "Geography", become the
        // abbreviation.
        assertEquals("Geography", text(R.id.lesson_edit_subject_abbreviation));
        type(R.id.lesson_edit_subject_abbreviation, "");
        assertFalse(save());
        // A subject is present now, so its error is gone, yet the empty abbreviation still blocks
        // the save.
        assertNull(((TextView) root.findViewById(R.id.lesson_edit_subject_name)).getError());
        assertTrue(day(2, 3).isEmpty());
    }

    @Test
    public void batchModeKeepsTheFormForTheNextNumberUntilTheLast() {
        pref("lessonnumb", "2");
        openNew();
        type(R.id.lesson_edit_subject_name, "History");
        ((SwitchCompat) root.findViewById(R.id.lesson_edit_batch_switch)).setChecked(true);
        assertTrue(save());
        // In batch mode the editor stays open and moves to the next lesson number.
        assertFalse(activity.isFinishing());
        assertEquals("Lesson 2", text(R.id.lesson_edit_number));
        assertTrue(save());
        assertTrue(save());
        // At the last number, lesson 2 when lessonnumb is 2, another save stores again and keeps
        // that number. Three lessons result: 1, 2 and 2.
        assertEquals("Lesson 2", text(R.id.lesson_edit_number));
        List<Lesson> saved = day(2, 3);
        assertEquals(3, saved.size());
        assertEquals(1, saved.get(0).getLesson());
        assertEquals(2, saved.get(2).getLesson());

        // Only the lesson numbers up to "lessonnumb" are offered.
        click(R.id.lesson_edit_number);
        // The number dialog lists exactly two entries, one per allowed lesson.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void editingChangesTheExistingLesson() {
        pref("weekcycle", "3");
        Lesson lesson = lesson("Chemistry", 1, 2, 4, "Lab", "", "");
        add(lesson);
        open(editIntent(lesson));
        assertEquals(activity.getString(R.string.lessondetail_edit), ((Toolbar) root.findViewById(R.id.lesson_edit_toolbar)).getTitle().toString());
        // The batch switch is hidden when editing an existing lesson.
        assertFalse(root.findViewById(R.id.lesson_edit_batch_switch).isShown());
        // A cycle of three weeks offers every week, A, B and C.
        assertTrue(root.findViewById(R.id.lesson_edit_week_4).isShown());
        assertFalse(root.findViewById(R.id.lesson_edit_week_5).isShown());

        type(R.id.lesson_edit_place_text, "B2");
        assertTrue(save());
        assertTrue(activity.isFinishing());
        List<Lesson> saved = day(1, 2);
        assertEquals(1, saved.size());
        // Saving kept the lesson's id and changed the room, leaving one lesson on that day.
        assertEquals(lesson.getId(), saved.get(0).getId());
        assertEquals("B2", saved.get(0).getRoom());
    }
}
