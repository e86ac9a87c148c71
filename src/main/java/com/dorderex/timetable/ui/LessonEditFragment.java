/*
 * Edits a single timetable lesson: it shows the subject, abbreviation, colour, type, teacher,
 * room, week, day, lesson number and start and end times, and saves them through SaveService.
 * onCreate reads the lesson either from the launching intent's extras or from the saved bundle,
 * plus timetable settings from the default shared preferences. onCreateView binds the views, and
 * onActivityCreated fills them and starts a background task that loads autocomplete suggestions.
 * Edits are copied into the fields as each text input loses focus, or from click and picker
 * callbacks. The toolbar's save action validates these fields and then either finishes the
 * activity or, in batch mode, stays open for the next lesson.
 */
package com.dorderex.timetable.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.dorderex.timetable.common.colorpicker.ColorPicker;
import com.dorderex.timetable.common.colorpicker.OnColorListener;
import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.SaveService;
import com.dorderex.timetable.data.TimetableProviderContract;
import com.dorderex.timetable.data.converter.SubjectDb;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Subject;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.ui.widget.CheckedTextView;
import com.dorderex.timetable.ui.widget.CustomVisibilityGroup;
import com.dorderex.timetable.utils.TimeUtil;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

/**
 * The fragment is its own listener for focus changes on the text inputs, for subject suggestion
 * picks and for colour picker events.
 */
public class LessonEditFragment extends Fragment
        implements View.OnFocusChangeListener,
                AdapterView.OnItemClickListener,
                OnColorListener {

    /**
     * Formats minute-of-day values for the start and end labels in the device's 12- or 24-hour
     * style.
     */
    private DateFormat mDateFormat;

    private NestedScrollView scrollView;
    private Toolbar toolbar;

    /**
     * A null id marks a new lesson: the toolbar title, the batch switch and the save path all
     * branch on it.
     */
    private String lessonId;
    private AutoCompleteTextView subjectEdit;
    private EditText abbrEdit;
    private ColorPicker colorPicker;

    private AutoCompleteTextView mTypeEdit;
    private ImageView mTypeEditIcon;
    private AutoCompleteTextView mTeacherEdit;
    private ImageView mTeacherEditIcon;
    private AutoCompleteTextView mRoomEdit;
    private ImageView mRoomEditIcon;

    private TextView dayTimeHeader;

    private CustomVisibilityGroup weeks;
    private CheckedTextView weekEach;
    private CheckedTextView weekA;
    private CheckedTextView weekB;
    private CheckedTextView weekC;
    private CheckedTextView weekD;

    private CustomVisibilityGroup days;
    private CheckedTextView day1;
    private CheckedTextView day2;
    private CheckedTextView day3;
    private CheckedTextView day4;
    private CheckedTextView day5;
    private CheckedTextView day6;
    private CheckedTextView day7;
    /**
     * Holds the seven day toggles in screen order, so index i shows the day value mEnabledDays[i].
     */
    private CheckedTextView[] dayViews;

    private TextView numberText;
    private TextView startText;
    private TextView endText;

    private SwitchCompat batchMode;
    private Group batchGroup;


    private LessonEditActivity mActivity;
    /**
     * Stays null until AutoCompleteTask finishes; its entries share their indexes with the
     * suggestions in subjectAdapter.
     */
    private Subject[] subjectArray;
    private ArrayAdapter<String> subjectAdapter;
    private ArrayAdapter<String> typeAdapter;
    private ArrayAdapter<String> teacherAdapter;
    private ArrayAdapter<String> roomAdapter;
    private String mTimetableId;
    /**
     * mSubject, mAbbr and mColor are the values that save() writes, kept in step with the inputs
     * by the focus, suggestion and colour callbacks.
     */
    private String mSubject;
    private String mAbbr;
    private int mColor;

    public String type;
    public String teacher;
    public String room;

    /**
     * 0 means every week and 1 to 4 pick one week of the cycle, matching the toggles wired in
     * fill().
     */
    public int week;

    public int day;

    /**
     * start and end are minutes since midnight; number is the 1-based lesson slot.
     */
    public int number;
    public int start;
    public int end;

    /**
     * Number of weeks in the rotation; 1 or less hides the week picker.
     */
    private int mWeekCycle;
    private int[] mEnabledDays;
    private int mFirstDayOfWeek;
    private int mMaxLessonNumber;
    private int mLessonLength;

    /**
     * The intent's extras become the fragment arguments, which onCreate turns back into a Lesson
     * on first creation.
     */
    public static LessonEditFragment newInstance(Intent intent) {
        LessonEditFragment fragment = new LessonEditFragment();
        fragment.setArguments(intent.getExtras());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the host is a LessonEditActivity; any other host makes this cast throw
        // ClassCastException.
        mActivity = (LessonEditActivity) getActivity();

        mDateFormat = android.text.format.DateFormat.getTimeFormat(mActivity);
        // Fixing the zone to UTC keeps the formatted clock times independent of the device's own
        // time zone.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // get settings
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // These settings are stored as strings, so a value that is not a number makes
        // Integer.parseInt throw NumberFormatException.
        mMaxLessonNumber = Integer.parseInt(pref.getString("lessonnumb", "15"));
        mLessonLength = Integer.parseInt(pref.getString("lessonlength", "60"));
        mWeekCycle = Integer.parseInt(pref.getString("weekcycle", "1"));
        Set<String> enabledDays = pref.getStringSet("enableddays",
                PreferenceUtil.DEF_ENABLEDDAYS);
        mFirstDayOfWeek = Integer.parseInt(pref.getString("firstdayofweek",
                PreferenceUtil.DEF_FIRSTDAY));
        // Turns the enabled-day set into an ordered array of day values, using the first day of
        // the week.
        mEnabledDays = TimeUtil.getEnabledDays(enabledDays, mFirstDayOfWeek);

        // A null bundle means first creation, so the lesson comes from the arguments; after
        // recreation the fields come back from onSaveInstanceState under the same keys.
        if(savedInstanceState == null) {
            // get data from intent
            Lesson lesson = UiUtil.getLesson(getArguments());
            lessonId = lesson.getId();
            mTimetableId = lesson.getTimetableId();
            mSubject = lesson.getSubject();
            mAbbr = lesson.getAbbreviation();
            mColor = lesson.getColor();
            type = lesson.getType();
            teacher = lesson.getTeacher();
            room = lesson.getRoom();
            week = lesson.getWeek();
            day = lesson.getDay();
            number = lesson.getLesson();
            start = lesson.getStart();
            end = lesson.getEnd();
        } else {
            // get data from saved bundle
            lessonId = savedInstanceState.getString("id");
            mTimetableId = savedInstanceState.getString("timetableid");
            mSubject = savedInstanceState.getString("subject");
            mAbbr = savedInstanceState.getString("abbr");
            mColor = savedInstanceState.getInt("color");
            type = savedInstanceState.getString("type");
            teacher = savedInstanceState.getString("teacher");
            room = savedInstanceState.getString("room");
            week = savedInstanceState.getInt("week");
            day = savedInstanceState.getInt("day");
            number = savedInstanceState.getInt("number");
            start = savedInstanceState.getInt("start");
            end = savedInstanceState.getInt("end");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key written here must match the key read back in onCreate, or that field is lost
        // when the fragment is recreated.
        outState.putString("id", lessonId);
        outState.putString("timetableid", mTimetableId);
        outState.putString("subject", mSubject);
        outState.putString("abbr", mAbbr);
        outState.putInt("color", mColor);
        outState.putString("type", type);
        outState.putString("teacher", teacher);
        outState.putString("room", room);
        outState.putInt("week", week);
        outState.putInt("day", day);
        outState.putInt("number", number);
        outState.putInt("start", start);
        outState.putInt("end", end);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lessoneditfragment, container, false);

        scrollView = rootView.findViewById(R.id.lesson_edit_scrollview);
        toolbar = rootView.findViewById(R.id.lesson_edit_toolbar);

        subjectEdit = rootView.findViewById(R.id.lesson_edit_subject_name);
        abbrEdit = rootView.findViewById(R.id.lesson_edit_subject_abbreviation);
        colorPicker = rootView.findViewById(R.id.lesson_edit_subject_color);

        mTypeEdit = rootView.findViewById(R.id.lesson_edit_type_text);
        mTypeEditIcon = rootView.findViewById(R.id.lesson_edit_type_icon);
        mTeacherEdit = rootView.findViewById(R.id.lesson_edit_teacher_text);
        mTeacherEditIcon = rootView.findViewById(R.id.lesson_edit_teacher_icon);
        mRoomEdit = rootView.findViewById(R.id.lesson_edit_place_text);
        mRoomEditIcon = rootView.findViewById(R.id.lesson_edit_place_icon);

        dayTimeHeader = rootView.findViewById(R.id.lesson_edit_time_header);

        weeks = rootView.findViewById(R.id.lesson_edit_week_group);
        weekEach = rootView.findViewById(R.id.lesson_edit_week_1);
        weekA = rootView.findViewById(R.id.lesson_edit_week_2);
        weekB = rootView.findViewById(R.id.lesson_edit_week_3);
        weekC = rootView.findViewById(R.id.lesson_edit_week_4);
        weekD = rootView.findViewById(R.id.lesson_edit_week_5);

        days = rootView.findViewById(R.id.lesson_edit_day_group);
        day1 = rootView.findViewById(R.id.lesson_edit_day_1);
        day2 = rootView.findViewById(R.id.lesson_edit_day_2);
        day3 = rootView.findViewById(R.id.lesson_edit_day_3);
        day4 = rootView.findViewById(R.id.lesson_edit_day_4);
        day5 = rootView.findViewById(R.id.lesson_edit_day_5);
        day6 = rootView.findViewById(R.id.lesson_edit_day_6);
        day7 = rootView.findViewById(R.id.lesson_edit_day_7);
        dayViews = new CheckedTextView[]{day1, day2, day3, day4, day5, day6, day7};

        numberText = rootView.findViewById(R.id.lesson_edit_number);
        startText = rootView.findViewById(R.id.lesson_edit_start);
        endText = rootView.findViewById(R.id.lesson_edit_end);

        batchMode = rootView.findViewById(R.id.lesson_edit_batch_switch);
        batchGroup = rootView.findViewById(R.id.lesson_edit_batch_group);

        // The toolbar sits inside the scrolled content, so it is moved down by the scroll offset
        // to stay pinned at the visible top.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v,
                scrollX, scrollY, oldScrollX, oldScrollY) -> toolbar.setY(scrollY));
        toolbar.setY(scrollView.getScrollY());

        toolbar.setNavigationOnClickListener(v -> mActivity.finish());
        toolbar.inflateMenu(R.menu.lessoneditfragment);
        // The menu click returns save()'s result, so the click counts as handled only when the
        // data was valid.
        toolbar.setOnMenuItemClickListener(item -> saveInCurrentMode());

        // Subject and abbreviation commit on focus loss; the subject also takes a picked
        // suggestion.
        subjectEdit.setOnFocusChangeListener(this);
        abbrEdit.setOnFocusChangeListener(this);
        subjectEdit.setOnItemClickListener(this);

        colorPicker.addOnColorListener(this);

        mTypeEdit.setOnFocusChangeListener(this);
        mTeacherEdit.setOnFocusChangeListener(this);
        mRoomEdit.setOnFocusChangeListener(this);

        // Number, start and end are edited through dialogs instead of text input.
        numberText.setOnClickListener(v -> onNumberClicked());
        startText.setOnClickListener(v -> onStartClicked());
        endText.setOnClickListener(v -> onEndClicked());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // fill() needs the views from onCreateView; the suggestion lists load off the main thread
        // and are attached later.
        fill();
        new AutoCompleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void fill() {
        // A new lesson gets the "new lesson" title, while an existing one gets the edit title.
        toolbar.setTitle(lessonId == null ? R.string.main_newlesson : R.string.lessondetail_edit);

        subjectEdit.setText(mSubject);
        abbrEdit.setText(mAbbr);
        colorPicker.setColor(mColor);

        mTypeEdit.setText(type);
        mTeacherEdit.setText(teacher);
        mRoomEdit.setText(room);

        // With a cycle of 2, only "each", A and B stay visible; with 3, C appears too; D needs a
        // cycle of 4 or more.
        if (mWeekCycle <= 1) {
            weeks.setVisibility(View.GONE);
        } else {
            weeks.setVisibility(View.VISIBLE);

            if (mWeekCycle < 3) {
                weeks.setCustomVisibility(weekC, View.GONE);
            }
            if (mWeekCycle < 4) {
                weeks.setCustomVisibility(weekD, View.GONE);
            }

            weekEach.setOnClickListener(v -> onWeekChanged(0));
            weekA.setOnClickListener(v -> onWeekChanged(1));
            weekB.setOnClickListener(v -> onWeekChanged(2));
            weekC.setOnClickListener(v -> onWeekChanged(3));
            weekD.setOnClickListener(v -> onWeekChanged(4));
            // Checks the toggle for the current week and unchecks the others.
            onWeekChanged(week);
        }

        // With five enabled days, toggles 0 to 4 get day labels and listeners, while toggles 5 and
        // 6 are hidden. Enabled toggles have any earlier hidden state removed.
        for (int i = 0; i < dayViews.length; i++) {
            if(i < mEnabledDays.length) {
                final int dayValue = mEnabledDays[i];
                dayViews[i].setText(TimeUtil.getStringForDay(dayValue, Calendar.SHORT));
                dayViews[i].setChecked(day == dayValue);
                dayViews[i].setOnClickListener(v -> onDayChanged(dayValue));
                days.removeCustomVisibility(dayViews[i]);
            } else {
                days.setCustomVisibility(dayViews[i], View.GONE);
            }
        }

        // The lesson slot is formatted into a localized label template.
        numberText.setText(String.format(getString(R.string.lessonedit_lessontime), number));
        startText.setText(TimeUtil.getTimeString(mDateFormat, start));
        endText.setText(TimeUtil.getTimeString(mDateFormat, end));

        // Batch mode exists only when adding, since it clears lessonId after each save.
        batchGroup.setVisibility(lessonId == null ? View.VISIBLE : View.GONE);

        colorize();
    }

    private void colorize() {
        final int statusBar = ContextCompat.getColor(mActivity, R.color.status_bar);
        // Blends the status-bar overlay colour over the lesson colour, so the status bar is a
        // tinted version of the toolbar colour.
        final int compositeColor = ColorUtils.compositeColors(statusBar, mColor);

        UiUtil.setStatusBarColor(mActivity, compositeColor);

        ColorStateList csl = ColorStateList.valueOf(mColor);
        toolbar.setBackgroundTintList(csl);
        mTypeEditIcon.setImageTintList(csl);
        mTeacherEditIcon.setImageTintList(csl);
        mRoomEditIcon.setImageTintList(csl);
        dayTimeHeader.setTextColor(csl);
    }

    /**
     * Existing lessons always save and close; new lessons either close or, with batch mode on,
     * stay open for the next one.
     */
    private boolean saveInCurrentMode() {
        if (lessonId == null) {
            // Adding a new lesson
            if (batchMode.isChecked()) {
                return saveAndCopy();
            } else {
                return saveAndFinish();
            }
        } else {
            return saveAndFinish();
        }
    }

    /**
     * The activity closes with RESULT_OK only when save() accepted the data.
     */
    private boolean saveAndFinish() {
        boolean success = save();

        if (success) {
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();
        }

        return success;
    }

    /**
     * Saves, then keeps the form open with the same subject, day and week so that another lesson
     * can be entered.
     */
    private boolean saveAndCopy() {
        boolean success = save();

        if (success) {
            // Clearing the id makes the next save create a new lesson instead of changing the one
            // just added.
            lessonId = null;
            // With lesson 3 saved and a maximum of 15, the slot moves to 4 and its default times
            // load; at the maximum the slot stays.
            if (number < mMaxLessonNumber) onNumberSelected(number + 1);

            Snackbar.make(scrollView, R.string.batch_mode_snack,
                    Snackbar.LENGTH_SHORT).show();
        }

        return success;
    }

    /**
     * Validates the current data and starts saving it.
     *
     * @return Whether the data was valid and saving was started.
     */
    private boolean save() {
        // Clearing focus fires onFocusChange for the focused input, so the text being typed
        // reaches mSubject, mAbbr, type, teacher or room before validation.
        View v = getView();
        if(v != null) {
            v.clearFocus();
        }
        boolean failure = false;
        if (mSubject == null || mSubject.isEmpty()) {
            failure = true;
            subjectEdit.setError(getString(R.string.lessonedit_nosubject));
            subjectEdit.requestFocus();
        }
        // Both errors are shown, but focus moves to the first invalid input only.
        if (mAbbr == null || mAbbr.isEmpty()) {
            abbrEdit.setError(getString(R.string.lessonedit_noabbr));
            if (!failure) abbrEdit.requestFocus();
            failure = true;
        }
        if (!failure) {
            Subject subject;
            Lesson lesson;

            // Both models get row id 0, and the subject also gets a null id; SaveService receives
            // them together in one intent.
            subject = new Subject(0, null, mTimetableId, mSubject, mAbbr, mColor);
            lesson = new Lesson(0, lessonId, mTimetableId, mSubject, mAbbr, mColor, week, day, number,
                    start, end, room, type, teacher);

            mActivity.startService(SaveService.getSaveIntent(mActivity, subject, lesson));
        }

        // Saving happens in the service, so true means only that the data passed validation and
        // the save was started.
        return !failure;

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Fields are updated only when an input loses focus, not on every keystroke.
        if (!hasFocus) {
            if (view == subjectEdit) {
                String subject = subjectEdit.getText().toString();
                if (subject.isEmpty()) {
                    subjectEdit.setError(getString(R.string.lessonedit_nosubject));
                } else {
                    subjectEdit.setError(null);

                    // When no abbreviation has been set, one is derived from the subject:
                    // "Mathematics" (11 characters) gives its first 9 characters, "Mathemati".
                    if (mAbbr == null || mAbbr.isEmpty()) {
                        mAbbr = subject.subSequence(0, Math.min(9, subject.length())).toString();
                        abbrEdit.setText(mAbbr);
                        abbrEdit.setError(null);
                    }

                    // An exact match with a known subject fills in its stored abbreviation and
                    // colour, replacing the derived abbreviation; before the suggestions load,
                    // this step is skipped.
                    if (subjectArray != null) {
                        for (Subject s : subjectArray) {
                            if (s.getSubject().equals(subject)) {
                                // autocompleteSubject runs while mSubject still holds the previous
                                // name, so its equality check compares the old name with the new
                                // one.
                                autocompleteSubject(s);
                                break;
                            }
                        }
                    }
                }
                // Stored even when empty, so save() reports the missing subject.
                mSubject = subject;
            } else if (view == abbrEdit) {
                mAbbr = abbrEdit.getText().toString();
                if (mAbbr.isEmpty()) {
                    abbrEdit.setError(getString(R.string.lessonedit_noabbr));
                } else {
                    abbrEdit.setError(null);
                }
            } else if (view == mTypeEdit) {
                type = mTypeEdit.getText().toString();
            } else if (view == mTeacherEdit) {
                teacher = mTeacherEdit.getText().toString();
            } else if (view == mRoomEdit) {
                room = mRoomEdit.getText().toString();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter and subjectArray were filled from the same cursor positions, so the name
        // found here maps back to its Subject model by value.
        String subject = subjectAdapter.getItem(position);
        for (Subject s : subjectArray) {
            if (s.getSubject().equals(subject)) {
                autocompleteSubject(s);
                break;
            }
        }
    }

    private void autocompleteSubject(Subject s) {
        // If the subject is unchanged, the user's abbreviation and colour are kept.
        if (mSubject.equals(s.getSubject())) return;
        mSubject = s.getSubject();
        mAbbr = s.getAbbreviation();
        mColor = s.getColor();
        abbrEdit.setText(mAbbr);
        colorPicker.setColor(mColor);
        // The tints are refreshed so that the toolbar, icons and header show the subject's colour.
        colorize();
    }

    /**
     * Exactly one week toggle stays checked, the one matching newWeek, from 0 (each) to 4.
     */
    private void onWeekChanged(int newWeek) {
        week = newWeek;
        weekEach.setChecked(week == 0);
        weekA.setChecked(week == 1);
        weekB.setChecked(week == 2);
        weekC.setChecked(week == 3);
        weekD.setChecked(week == 4);
    }

    private void onDayChanged(int newDay) {
        day = newDay;
        // Only the enabled toggles are updated; the hidden ones are never checked.
        for(int i = 0; i < mEnabledDays.length; i++) {
            dayViews[i].setChecked(mEnabledDays[i] == day);
        }
    }

    private void onNumberClicked() {
        String[] allNumbersArray = getResources().getStringArray(R.array.lesson_numbers);
        // Only the first mMaxLessonNumber labels are offered, so a maximum of 15 lists slots 1 to
        // 15. Dialog index i means slot i + 1.
        String[] lessonNumbersArray = Arrays.copyOfRange(allNumbersArray, 0, mMaxLessonNumber);

        new AlertDialog.Builder(mActivity).setItems(lessonNumbersArray,
                (dialogInterface, i) -> onNumberSelected(i + 1)
        ).show();
    }

    private void onNumberSelected(int newNumber) {
        // Picking the current slot changes nothing, so start and end times that were set by hand
        // stay.
        if (number == newNumber) return;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The default start of slot n comes from the n-th lesson key, with a built-in default by
        // index; the end is that start plus the lesson length.
        int lessonStart = pref.getInt(
                PreferenceUtil.PREF_LESSON_KEYS[newNumber - 1],
                PreferenceUtil.DEF_LESSON_VAL[newNumber - 1]);
        int lessonEnd = lessonStart + mLessonLength;

        numberText.setText(String.format(getString(R.string.lessonedit_lessontime), newNumber));
        startText.setText(TimeUtil.getTimeString(mDateFormat, lessonStart));
        endText.setText(TimeUtil.getTimeString(mDateFormat, lessonEnd));

        number = newNumber;
        start = lessonStart;
        end = lessonEnd;
    }

    private void onStartClicked() {
        TimePickerDialog dialog = new TimePickerDialog(getActivity(),
        (timePicker, hourOfDay, minute) -> {
            // Picking 9:30 gives 570 minutes; with a 60-minute lesson the end becomes 630, shown
            // as 10:30.
            int newStart = hourOfDay * 60 + minute;
            if (start != newStart) {
                start = newStart;
                startText.setText(TimeUtil.getTimeString(mDateFormat, newStart));

                end = newStart + mLessonLength;
                endText.setText(TimeUtil.getTimeString(mDateFormat, end));
            }
        }, start / 60, start % 60,
        android.text.format.DateFormat.is24HourFormat(mActivity));
        dialog.show();
    }

    private void onEndClicked() {
        TimePickerDialog dialog = new TimePickerDialog(getActivity(),
        (timePicker, hourOfDay, minute) -> {
            // The end can be set freely; start is left unchanged.
            end = hourOfDay * 60 + minute;
            endText.setText(TimeUtil.getTimeString(mDateFormat, end));
        }, end / 60, end % 60,
        android.text.format.DateFormat.is24HourFormat(mActivity));
        dialog.show();
    }

    /**
     * Live changes while picking and the final selection both update the colour and retint the
     * screen at once.
     */
    @Override
    public void onColorChanged(int color) {
        mColor = color;
        colorize();
    }

    @Override
    public void onColorSelected(int color) {
        mColor = color;
        colorize();
    }

    /**
     * Loads subject, type, teacher and room suggestions for this timetable on a background thread,
     * then attaches them on the main thread.
     */
    private class AutoCompleteTask extends AsyncTask<Void, Void, Void> {

        private ContentResolver getContentResolver() {
            return LessonEditFragment.this.mActivity.getContentResolver();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // fill arrays and adapters for AutoCompleteTextFields
            Cursor cursor = getContentResolver().query(TimetableProviderContract.Subjects.CONTENT_URI,
                    null, "json= ?",
                    new String[]{mTimetableId}, null);
            // Arrays are sized from the cursor count and filled by cursor position, so suggestion
            // i matches subjectArray[i]. The array is published only once it is full.
            Subject[] subjectModels = new Subject[cursor.getCount()];
            // Each suggestion array is sized from the cursor count and indexed by cursor position,
            // so no entry is left unfilled.
            String[] subjectString = new String[cursor.getCount()];
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Subject subject = SubjectDb.createFromCursor(cursor);
                subjectString[cursor.getPosition()] = subject.getSubject();
                subjectModels[cursor.getPosition()] = subject;
            }
            cursor.close();
            // subjectArray is assigned only after it is full, which is when the focus and
            // suggestion handlers can start matching against it.
            subjectArray = subjectModels;

            cursor = getContentResolver().query(TimetableProviderContract.Lessons.CONTENT_URI_TYPE,
                    null, "json= ?",
                    new String[]{mTimetableId}, null);
            String[] typeString = new String[cursor.getCount()];
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                typeString[cursor.getPosition()] =
                        cursor.getString(cursor.getColumnIndex("ltype"));
            }
            cursor.close();

            cursor = getContentResolver().query(TimetableProviderContract.Lessons.CONTENT_URI_TEACHER,
                    null, "json= ?",
                    new String[]{mTimetableId}, null);
            String[] teacherString = new String[cursor.getCount()];
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                teacherString[cursor.getPosition()] =
                        cursor.getString(cursor.getColumnIndex("lteacher"));
            }
            cursor.close();

            cursor = getContentResolver().query(TimetableProviderContract.Lessons.CONTENT_URI_ROOM,
                    null, "json= ?",
                    new String[]{mTimetableId}, null);
            String[] roomString = new String[cursor.getCount()];
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                roomString[cursor.getPosition()] =
                        cursor.getString(cursor.getColumnIndex("lroom"));
            }
            cursor.close();

            // The adapters are built here but attached to the inputs only in onPostExecute, on the
            // main thread.
            subjectAdapter = new ArrayAdapter<>(mActivity,
                    android.R.layout.simple_spinner_dropdown_item, subjectString);
            typeAdapter = new ArrayAdapter<>(mActivity,
                    android.R.layout.simple_spinner_dropdown_item, typeString);
            teacherAdapter = new ArrayAdapter<>(mActivity,
                    android.R.layout.simple_spinner_dropdown_item, teacherString);
            roomAdapter = new ArrayAdapter<>(mActivity,
                    android.R.layout.simple_spinner_dropdown_item, roomString);

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // From here on, typing in each input shows the suggestions from its column.
            subjectEdit.setAdapter(subjectAdapter);
            mTypeEdit.setAdapter(typeAdapter);
            mRoomEdit.setAdapter(roomAdapter);
            mTeacherEdit.setAdapter(teacherAdapter);
        }
    }

}
