/*
 * Edits one task: onCreate loads the task's fields from saved state or the fragment arguments,
 * onViewCreated binds the views and listeners, and onActivityCreated fills the views and starts
 * AutoCompleteTask. The fields are the only record of the edit, and both onSaveInstanceState and
 * save() build a Task from them. Listeners keep them current: the tabs set the type, the radio
 * buttons and date picker go through setDate, and the text fields are read back when they lose
 * focus. AutoCompleteTask loads the subjects and custom types for the dropdowns. Choosing a known
 * subject applies its color and starts DateSuggestionTask, which offers up to four coming lesson
 * dates.
 */
package com.dorderex.timetable.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.SaveService;
import com.dorderex.timetable.data.TimetableProviderContract;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.converter.SubjectDb;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Subject;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

/**
 * The fragment is its own listener for focus on the four text fields, for item clicks in the
 * subject dropdown and for check changes on the four date suggestion buttons.
 */
public class TaskEditFragment extends Fragment implements View.OnFocusChangeListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Set by a cast in onCreate, so the hosting activity must be a TimetableActivity or onCreate
	 * throws ClassCastException.
	 */
	private TimetableActivity mActivity;

	/**
	 * Long date format pinned to UTC so that a stored date shows the same calendar day that the
	 * UTC calendars below computed, whatever the device's zone.
	 */
	private DateFormat mFormat;
	/**
	 * Shared scratch calendar used by setupRadioButton, setDate and the date picker callback; each
	 * caller sets its time before reading it.
	 */
	private Calendar mCalendar = TimeUtil.getUTCCalendar();

	private String id, timetableId, name;
	/**
	 * type is the selected tab position (0 task, 1 exam, by the order the tabs are added); a color
	 * of 0 means no color, which colorize treats as uncolored.
	 */
	private int type, color;

	private String subject, customType, notes;
	private long date;
	private boolean done;

	/**
	 * The intent extras become the arguments, so they must hold a task in the form UiUtil.getTask
	 * reads.
	 */
	public static TaskEditFragment newInstance(Intent intent) {
		TaskEditFragment fragment = new TaskEditFragment();
		fragment.setArguments(intent.getExtras());
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (TimetableActivity) getActivity();
		mFormat = android.text.format.DateFormat.getLongDateFormat(mActivity);
		mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Saved state wins over the arguments so that edits made before a recreation are not lost.
		Task t = savedInstanceState == null ? UiUtil.getTask(getArguments()) : UiUtil.getTask(savedInstanceState);
		id = t.getId();

		timetableId = t.getTimetableId();

		type = t.getType();
		name = t.getName();
		subject = t.getSubject();
		color = t.getColor();
		date = t.getDate();
		done = t.getDone();

		customType = t.getCustomType();
		notes = t.getNotes();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		UiUtil.putTask(outState, new Task(0L, id, timetableId, type, name, date, done, subject, color, customType, notes));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.taskeditfragment, container, false);
	}

	private NestedScrollView scrollView;
	private Toolbar toolbar;
	private TabLayout typeTabs;
	private AutoCompleteTextView subjectEdit;
	private ImageView subjectIcon;
	private TextView dateEdit;
	private ImageView dateIcon;
	private TextView dateSuggestionHeader;
	private RadioButton dateSuggestion1, dateSuggestion2, dateSuggestion3, dateSuggestion4;
	private AutoCompleteTextView customtypeEdit;
	private ImageView customtypeIcon;
	private EditText titleEdit;
	private ImageView titleIcon;
	private EditText notesEdit;
	private ImageView notesIcon;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		scrollView = view.findViewById(R.id.task_edit_scrollview);
		toolbar = view.findViewById(R.id.task_edit_toolbar);
		typeTabs = view.findViewById(R.id.task_edit_tabs);
		subjectEdit = view.findViewById(R.id.task_edit_subject_text);
		subjectIcon = view.findViewById(R.id.task_edit_subject_icon);
		dateEdit = view.findViewById(R.id.task_edit_date_text);
		dateIcon = view.findViewById(R.id.task_edit_date_icon);
		dateSuggestionHeader = view.findViewById(R.id.task_edit_date_suggestions_header);
		dateSuggestion1 = view.findViewById(R.id.task_edit_date_suggestions_1);
		dateSuggestion2 = view.findViewById(R.id.task_edit_date_suggestions_2);
		dateSuggestion3 = view.findViewById(R.id.task_edit_date_suggestions_3);
		dateSuggestion4 = view.findViewById(R.id.task_edit_date_suggestions_4);
		customtypeEdit = view.findViewById(R.id.task_edit_type_text);
		customtypeIcon = view.findViewById(R.id.task_edit_type_icon);
		titleEdit = view.findViewById(R.id.task_edit_name_text);
		titleIcon = view.findViewById(R.id.task_edit_name_icon);
		notesEdit = view.findViewById(R.id.task_edit_notes_text);
		notesIcon = view.findViewById(R.id.task_edit_notes_icon);

		// The toolbar is moved to the current scroll offset so it stays at the top of the visible
		// area, and the tabs are shifted by the same offset relative to the toolbar's layout
		// position.
		scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, x, y, oldX, oldY) -> {
			toolbar.setY(y);
			typeTabs.setTranslationY(y - toolbar.getTop());
		});
		// The listener only fires on scrolling, so the same placement is applied once here for a
		// scroll position that is already restored.
		toolbar.setY(scrollView.getScrollY());
		typeTabs.setTranslationY(scrollView.getScrollY() - toolbar.getTop());

		toolbar.setNavigationOnClickListener(v -> mActivity.finish());
		toolbar.inflateMenu(R.menu.taskeditfragment);
		// The click result is save()'s return value, so the item counts as handled only when the
		// task was valid and saved.
		toolbar.setOnMenuItemClickListener(item -> save());

		TabLayout.Tab taskTab = typeTabs.newTab().setText(R.string.task_type_task);
		// Tab icons are added only on screens whose smallest width is at least 600dp.
		if (getResources().getConfiguration().smallestScreenWidthDp >= 600) taskTab.setIcon(R.drawable.ic_category_tasks);
		typeTabs.addTab(taskTab);
		TabLayout.Tab examTab = typeTabs.newTab().setText(R.string.task_type_exam);
		if (getResources().getConfiguration().smallestScreenWidthDp >= 600) examTab.setIcon(R.drawable.ic_category_exams);
		typeTabs.addTab(examTab);
		typeTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Writing the position straight into type relies on the tab order matching the
				// type values that fill() selects with getTabAt(type).
				type = tab.getPosition();
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		});

		subjectEdit.setOnFocusChangeListener(this);
		subjectEdit.setOnItemClickListener(this);
		dateEdit.setOnClickListener(v -> onDateClicked());

		dateSuggestion1.setOnCheckedChangeListener(this);
		dateSuggestion2.setOnCheckedChangeListener(this);
		dateSuggestion3.setOnCheckedChangeListener(this);
		dateSuggestion4.setOnCheckedChangeListener(this);

		customtypeEdit.setOnFocusChangeListener(this);
		titleEdit.setOnFocusChangeListener(this);
		notesEdit.setOnFocusChangeListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// fill() needs the views bound in onViewCreated and runs before the dropdown data arrives,
		// so the text fields show the stored values at once.
		fill();
		new AutoCompleteTask().execute();
	}

	private void fill() {
		// type must be 0 or 1; getTabAt returns null for any other position.
		typeTabs.getTabAt(type).select();

		subjectEdit.setText(subject);

		Calendar c = TimeUtil.getUTCCalendar();
		c.setTimeInMillis(date);
		dateEdit.setText(mFormat.format(c.getTime()));

		customtypeEdit.setText(customType);
		titleEdit.setText(name);
		notesEdit.setText(notes);

		colorize();
	}

	private void colorize() {
		// Without a task color the status bar turns black and the tints are left as the layout set
		// them.
		if (color == 0) {
			UiUtil.setStatusBarColor(mActivity, Color.BLACK);
			return;
		}

		// The status_bar color resource is laid over the task color, so its alpha decides how much
		// the task color shows through.
		int statusBarColor = ColorUtils.compositeColors(ContextCompat.getColor(mActivity, R.color.status_bar), color);
		UiUtil.setStatusBarColor(mActivity, statusBarColor);
		ColorStateList highlight = ColorStateList.valueOf(color);

		toolbar.setBackgroundTintList(highlight);
		typeTabs.setBackgroundTintList(highlight);

		subjectIcon.setImageTintList(highlight);
		dateIcon.setImageTintList(highlight);
		dateSuggestionHeader.setTextColor(highlight);
		customtypeIcon.setImageTintList(highlight);
		titleIcon.setImageTintList(highlight);
		notesIcon.setImageTintList(highlight);
	}

	private ArrayAdapter<String> subjectAdapter;
	private Subject[] subjectArray;
	private ArrayAdapter<String> customtypeAdapter;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = subjectAdapter.getItem(position);
		for (Subject subject : subjectArray) {
			if (subject.getSubject().equals(name)) {
				autocompleteSubject(subject);
				return;
			}
		}
	}

	/**
	 * Finds coming dates for lessons of the current subject in the current timetable. The week
	 * settings are read in the constructor, on the thread that creates the task.
	 */
	private class DateSuggestionTask extends AsyncTask<String, String, Long[]> {

		private SharedPreferences sharedPreferences;
		private String weekCycle, switchWeeks;
		private int firstDay;

		public DateSuggestionTask() {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
			// A week cycle of "1" means no alternating weeks; findNextTime then suggests only
			// lessons held every week.
			weekCycle = sharedPreferences.getString("weekcycle", "1");
			switchWeeks = sharedPreferences.getString("currentweek", "1");
			firstDay = Integer.parseInt(sharedPreferences.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
		}

		@Override
		protected Long[] doInBackground(String... params) {
			ObjectCursor<Lesson> lessons = TimetableProviderQueries.getLessonsMatching(mActivity, subject, timetableId);

			Calendar c = TimeUtil.getUTCCalendar();
			// 0 milliseconds, 0 seconds, 0 minutes, 0  hours
			c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
			// start searching with tomorrows date
			c.add(Calendar.DAY_OF_WEEK, 1);
			// Midnight UTC tomorrow, so today's lessons are never suggested.
			long tomorrow = c.getTimeInMillis();

			// A set, so two lessons that fall on the same day give one suggestion.
			Set<Long> dates = new ArraySet<>();
			lessons.moveToPosition(-1);
			while (lessons.moveToNext()) {
				Lesson model = lessons.getModel();
				long start = tomorrow;

				// Up to four dates per lesson. For a weekly Monday lesson, when tomorrow is
				// Sunday, this finds the next four Mondays that are not holidays. The merged dates
				// are sorted, and onPostExecute shows only the earliest four.
				for (int i = 0; i < 4; i++) {
					Long time = findNextTime(start, model);
					if (time == null) {
						break;
					} else {
						dates.add(time);
						// start searching with the following day next iteration
						c.setTimeInMillis(time);
						c.add(Calendar.DAY_OF_MONTH, 1);
						start = c.getTimeInMillis();
					}
				}
			}
			lessons.close();

			Long[] dateArray = new Long[dates.size()];
			dates.toArray(dateArray);
			Arrays.sort(dateArray);
			return dateArray;
		}

		/**
		 * Steps one day at a time from `from` until the weekday matches the lesson's day (0 for
		 * Sunday, from DAY_OF_WEEK minus 1), the cycle week matches when one applies, and the day
		 * is not a holiday. It returns null when a term-end holiday is reached.
		 */
		private Long findNextTime(long from, Lesson lesson) {
			int week = lesson.getWeek();
			int day = lesson.getDay();

			Calendar c = TimeUtil.getUTCCalendar();
			c.setTimeInMillis(from);

			// every week
			if (week == 0) {
				Holiday holiday = null;
				// Because of short-circuit evaluation, isHoliday runs only on days whose weekday
				// matches. holiday keeps its last value on other days, which is not a term end, or
				// the loop would already have stopped.
				while (day != c.get(Calendar.DAY_OF_WEEK) - 1 || (holiday = TimeUtil.isHoliday(mActivity, c, timetableId)) != null) {
					if (holiday != null && holiday.isTermEnd()) break;
					c.add(Calendar.DAY_OF_WEEK, 1);
				}
				if (holiday != null && holiday.isTermEnd()) return null;
			}
			// actual weekcycle
			else if (!"1".equals(weekCycle)) {
				Holiday holiday = null;
				while (day != c.get(Calendar.DAY_OF_WEEK) - 1
						|| week != TimeUtil.getWeek(c, weekCycle, switchWeeks, firstDay)
						|| (holiday = TimeUtil.isHoliday(mActivity, c, timetableId)) != null) {
					if (holiday != null && holiday.isTermEnd()) break;
					c.add(Calendar.DAY_OF_WEEK, 1);
				}
				if (holiday != null && holiday.isTermEnd()) return null;
			}
			// wrong weekcycle
			else {
				return null;
			}

			return c.getTimeInMillis();
		}

		@Override
		protected void onPostExecute(Long[] dates) {
			// Each of the four buttons gets the date at its index or is hidden; the header is
			// hidden when there are no dates at all.
			if (dates.length > 0) {
				dateSuggestionHeader.setVisibility(View.VISIBLE);
				setupRadioButton(dateSuggestion1, dates[0]);
			} else {
				dateSuggestionHeader.setVisibility(View.GONE);
				dateSuggestion1.setVisibility(View.GONE);
			}
			if (dates.length > 1) {
				setupRadioButton(dateSuggestion2, dates[1]);
			} else {
				dateSuggestion2.setVisibility(View.GONE);
			}
			if (dates.length > 2) {
				setupRadioButton(dateSuggestion3, dates[2]);
			} else {
				dateSuggestion3.setVisibility(View.GONE);
			}
			if (dates.length > 3) {
				setupRadioButton(dateSuggestion4, dates[3]);
			} else {
				dateSuggestion4.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Reached from a dropdown click, from focus leaving the subject field with an exact name
	 * match, and from AutoCompleteTask when the stored subject is known.
	 */
	private void autocompleteSubject(Subject subject) {
		this.subject = subject.getSubject();
		this.color = subject.getColor();

		colorize();

		// Runs on the default serial executor, so the suggestions of the last subject picked are
		// shown last.
		new DateSuggestionTask().execute();
	}

	private void setupRadioButton(RadioButton radioButton, long time) {
		mCalendar.setTimeInMillis(time);

		// The tag keeps the time as a Long; onCheckedChanged and setDate compare it against the
		// chosen date.
		radioButton.setTag(time);
		radioButton.setText(String.format(
				"%s, %s",
                TimeUtil.getStringForDay(mCalendar.get(Calendar.DAY_OF_WEEK) - 1, Calendar.LONG),
				mFormat.format(mCalendar.getTime())
		));
		// Checked only when the suggestion equals the current date exactly, which works because
		// every path that sets a date uses midnight values from the same calendar factory.
		radioButton.setChecked(date == time);
		radioButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Buttons that have not been set up have no tag and are ignored.
		if (isChecked && buttonView.getTag() != null) setDate((long) buttonView.getTag());
	}

	private void setDate(long date) {
		this.date = date;

		mCalendar.setTimeInMillis(date);
		dateEdit.setText(mFormat.format(mCalendar.getTime()));

		// Every button is re-checked against the new date, so a picker date that is not a
		// suggestion clears them all. The nested onCheckedChanged calls stop because setChecked
		// does not notify when the state does not change.
		dateSuggestion1.setChecked(dateSuggestion1.getTag() != null && (long) dateSuggestion1.getTag() == date);
		dateSuggestion2.setChecked(dateSuggestion2.getTag() != null && (long) dateSuggestion2.getTag() == date);
		dateSuggestion3.setChecked(dateSuggestion3.getTag() != null && (long) dateSuggestion3.getTag() == date);
		dateSuggestion4.setChecked(dateSuggestion4.getTag() != null && (long) dateSuggestion4.getTag() == date);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Fields are copied back only when focus leaves a view, not on each keystroke; save()
		// clears focus first so that the last edit is copied.
		if (!hasFocus) {
			if (v == titleEdit) {
				name = titleEdit.getText().toString();
				if (name.isEmpty()) titleEdit.setError(getString(R.string.taskedit_emptyedit));
				else titleEdit.setError(null);
			}
			else if (v == subjectEdit) {
				// The text is always stored as the subject. Color and suggestions follow only on
				// an exact, case-sensitive name match, and only once the subjects are loaded.
				String entered = subject = subjectEdit.getText().toString();
				if (subjectArray == null) return;
				for (Subject subject : subjectArray) {
					if (subject.getSubject().equals(entered))
						autocompleteSubject(subject);
				}
			}
			else if (v == customtypeEdit) customType = customtypeEdit.getText().toString();
			else if (v == notesEdit) notes = notesEdit.getText().toString();
		}
	}

	/**
	 * Loads the timetable's subjects and all custom types off the main thread, then attaches them
	 * as dropdown adapters.
	 */
	private class AutoCompleteTask extends AsyncTask<Void, Void, Void> {

		private Subject selected;

		private ContentResolver getContentResolver() {
			return mActivity.getContentResolver();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String[] selectionArgs = { timetableId };
			// Subject rows are filtered by the json column equal to this timetable's id.
			Cursor c = getContentResolver().query(TimetableProviderContract.Subjects.CONTENT_URI,
					null, "json= ?", selectionArgs, null);
			// Both arrays are sized by the row count and indexed by cursor position. The subject
			// array is published only once it is full.
			Subject[] subjectModels = new Subject[c.getCount()];
			String[] subjects = new String[c.getCount()];
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Subject s = SubjectDb.createFromCursor(c);
				subjects[c.getPosition()] = s.getSubject();
				subjectModels[c.getPosition()] = s;
				// Remembers the subject matching the stored name so that its color and suggestions
				// can be applied on the UI thread.
				if (s.getSubject().equals(subject)) selected = subjectModels[c.getPosition()];
				c.moveToNext();
			}
			c.close();
			// subjectArray and the adapters are written on the background thread; the UI thread
			// reads the adapters only in onPostExecute, and the focus handler checks subjectArray
			// for null.
			subjectArray = subjectModels;
			subjectAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_dropdown_item, subjects);

			c = getContentResolver().query(TimetableProviderContract.Tasks.CONTENT_URI_CUSTOMTYPE,
					null, null, null, null);
			String[] customtypes = new String[c.getCount()];
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Fills one entry per row from the "tcustomtype" column, indexed by cursor
				// position.
				customtypes[c.getPosition()] = c.getString(c.getColumnIndex("tcustomtype"));
				c.moveToNext();
			}
			c.close();
			customtypeAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_dropdown_item, customtypes);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (selected != null) {
				autocompleteSubject(selected);
				// Cleared after use so the subject is applied only once.
				selected = null;
			}
			subjectEdit.setAdapter(subjectAdapter);
			customtypeEdit.setAdapter(customtypeAdapter);
		}

	}

	private void onDateClicked() {
		Calendar c = TimeUtil.getUTCCalendar();
		c.setTimeInMillis(date);
		// The picker opens on the stored date. The callback builds midnight of the chosen day in
		// mCalendar, the same form the suggestions use, so setDate can check a matching
		// suggestion.
		new DatePickerDialog(mActivity, (view, year, month, dayOfMonth) -> {
			mCalendar.set(year, month, dayOfMonth, 0, 0, 0);
			mCalendar.set(Calendar.MILLISECOND, 0);
			setDate(mCalendar.getTimeInMillis());
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	private Boolean save() {
		View v = getView();
		// Clearing focus runs onFocusChange for the focused field, so name, subject, custom type
		// and notes hold the latest text before validation.
		if (v != null) v.clearFocus();

		boolean isValid = true;
		// An empty name blocks saving, marks the title field and moves focus there.
		if (name == null || name.isEmpty()) {
			titleEdit.setError(getString(R.string.taskedit_emptyedit));
			titleEdit.requestFocus();
			isValid = false;
		}

		if (isValid) {
			Task newTask = new Task(0L, id, timetableId, type, name, date, done, subject, color, customType, notes);
			// The task goes to SaveService with 0L as the first constructor argument, the same as
			// in onSaveInstanceState; the activity then reports RESULT_OK and closes.
			mActivity.startService(SaveService.getSaveIntent(mActivity, newTask));

			mActivity.setResult(Activity.RESULT_OK);
			mActivity.finish();
		}

		return isValid;
	}

}
