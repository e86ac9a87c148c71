/*
 * Edits one holiday's name and date range and saves it through SaveService. onCreate reads the
 * holiday into the name, start and end fields, taking it from the launch arguments or, after a
 * restore, from saved state. onActivityCreated then writes those fields into the views found in
 * onViewCreated. Name focus loss and the date pickers update the fields, and onSaveInstanceState
 * stores them again. Dates are shown and picked in UTC: a picked start is set to midnight and a
 * picked end to the last millisecond of its day.
 */
package com.dorderex.timetable.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.dorderex.timetable.data.SaveService;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class HolidayEditFragment extends Fragment
	implements View.OnClickListener, View.OnFocusChangeListener {

	private HolidayEditActivity mActivity;
	private DateFormat mDateFormat;

	private String id;
	private String timetableId;

	private EditText nameEdit;
	private TextView startEdit;
	private View startEditIcon;
	private TextView endEdit;
	private View endEditIcon;
	private View divider;

	private String name;
	private long start;
	private long end;

	/**
	 * The intent's extras become the fragment arguments that onCreate reads the holiday from.
	 */
	public static HolidayEditFragment newInstance(Intent intent) {
		HolidayEditFragment fragment = new HolidayEditFragment();
		fragment.setArguments(intent.getExtras());
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = (HolidayEditActivity) getActivity();
		mDateFormat = android.text.format.DateFormat.getDateFormat(mActivity);
		// Formatting in UTC matches the UTC calendars used below, so a stored UTC midnight shows
		// as its own day instead of the previous day in zones behind UTC.
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Saved state takes priority over the arguments so unsaved edits survive a restore.
		Holiday holiday = savedInstanceState == null ?
											UiUtil.getHoliday(getArguments()) :
											UiUtil.getHoliday(savedInstanceState);

		id = holiday.getId();
		timetableId = holiday.getTimetableId();
		name = holiday.getName();
		start = holiday.getDisplayableStart();
		end = holiday.getDisplayableEnd();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current fields are stored, not the holiday first loaded, so onCreate rebuilds the
		// edited state.
		UiUtil.putHoliday(outState, new Holiday(0, id, timetableId, name, start, end));
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) {
		return inflater.inflate(R.layout.holidayeditfragment, container, false);
	}

	@Override
	public void onViewCreated(
		final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		NestedScrollView scrollView =
			view.findViewById(R.id.holiday_edit_scrollview);
		Toolbar toolbar = view.findViewById(R.id.holiday_edit_toolbar);
		nameEdit = view.findViewById(R.id.holiday_edit_name_text);
		startEdit = view.findViewById(R.id.holiday_edit_start_text);
		startEditIcon = view.findViewById(R.id.holiday_edit_start_icon);
		endEdit = view.findViewById(R.id.holiday_edit_end_text);
		endEditIcon = view.findViewById(R.id.holiday_edit_end_icon);
		divider = view.findViewById(R.id.holiday_edit_start_divider);

		// Keep the toolbar pinned to the top while the content scrolls
		scrollView.setOnScrollChangeListener(
			(NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) ->
				toolbar.setY(scrollY));

		// Sets the starting offset before any scroll event arrives, for example when a restored
		// view is already scrolled.
		toolbar.setY(scrollView.getScrollY());

		toolbar.setNavigationOnClickListener(v -> mActivity.finish());
		toolbar.inflateMenu(R.menu.holidayeditfragment);
		// The click result is save's result, so a rejected save reports the click as unhandled.
		toolbar.setOnMenuItemClickListener(item -> save());

		nameEdit.setOnFocusChangeListener(this);
		startEdit.setOnClickListener(this);
		endEdit.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fill();
	}

	private void fill() {
		boolean allValid = true;

		nameEdit.setText(name);

		//set calendars to UTC
		Calendar cal = TimeUtil.getUTCCalendar();

		// A start of 0 or an end of Long.MAX_VALUE counts as an open bound; its row is hidden, and
		// either one disables the name field and hides the divider.
		if (start > 0) {
			cal.setTimeInMillis(start);
			startEdit.setText(mDateFormat.format(cal.getTime()));
			startEdit.setVisibility(View.VISIBLE);
			startEditIcon.setVisibility(View.VISIBLE);
		} else {
			allValid = false;
			startEdit.setVisibility(View.GONE);
			startEditIcon.setVisibility(View.GONE);
		}

		if (end < Long.MAX_VALUE) {
			cal.setTimeInMillis(end);
			endEdit.setText(mDateFormat.format(cal.getTime()));
			endEdit.setVisibility(View.VISIBLE);
			endEditIcon.setVisibility(View.VISIBLE);
		} else {
			allValid = false;
			endEdit.setVisibility(View.GONE);
			endEditIcon.setVisibility(View.GONE);
		}

		nameEdit.setEnabled(allValid);
		divider.setVisibility(allValid ? View.VISIBLE : View.GONE);
	}

	/**
	 * The name is copied into the field only when focus leaves the edit box, and an empty name
	 * shows an error there.
	 */
	@Override public void onFocusChange(View view, boolean hasFocus) {
		if (!hasFocus) {
			name = nameEdit.getText().toString();
			if (name.isEmpty()) {
				nameEdit.setError(getString(R.string.taskedit_emptyedit));
			} else {
				nameEdit.setError(null);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Both date rows share this handler; any other view id is treated as the end row.
		boolean isStartClick = view.getId() == R.id.holiday_edit_start_text;

		Calendar date = TimeUtil.getUTCCalendar();
		// The picker opens on the date currently stored for that row.
		date.setTimeInMillis(isStartClick ? start : end);

		new DatePickerDialog(mActivity, (picker, year, month, dayOfMonth) -> {

			if (isStartClick) {
				Calendar calendar = TimeUtil.getUTCCalendar();
				calendar.set(year, month, dayOfMonth, 0, 0, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				start = calendar.getTimeInMillis();
				startEdit.setText(mDateFormat.format(calendar.getTime()));
				// A start later than the end pulls the end to 23:59:59.999 of the same picked day,
				// so the range stays valid.
				if (start > end) {
					calendar.set(year, month, dayOfMonth, 23, 59, 59);
					calendar.set(Calendar.MILLISECOND, 999);
					end = calendar.getTimeInMillis();
					endEdit.setText(mDateFormat.format(calendar.getTime()));
				}
			} else {
				Calendar calendar = TimeUtil.getUTCCalendar();
				calendar.set(year, month, dayOfMonth, 23, 59, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				end = calendar.getTimeInMillis();
				endEdit.setText(mDateFormat.format(calendar.getTime()));
				// In the same way, an end earlier than the start pulls the start to midnight of
				// the picked day.
				if (end < start) {
					calendar.set(year, month, dayOfMonth, 0, 0, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					start = calendar.getTimeInMillis();
					startEdit.setText(mDateFormat.format(calendar.getTime()));
				}
			}
		}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
	}

	private boolean save() {
		View root = getView();
		// Clearing focus lets onFocusChange copy a name still being typed into the name field
		// before the check below.
		if (root != null) root.clearFocus();

		if (name == null || name.isEmpty()) {
			nameEdit.setError(getString(R.string.taskedit_emptyedit));
			nameEdit.requestFocus();
			return false;
		}

		// Each adjustment is one day, 86,400,000 ms: an open start moves the end back, and an open
		// end moves the start forward.
		if (start == 0) end -= TimeUnit.DAYS.toMillis(1);
		if (end == Long.MAX_VALUE) start += TimeUnit.DAYS.toMillis(1);

		Holiday holiday = new Holiday(0, id, timetableId, name, start, end);

		mActivity.startService(SaveService.getSaveIntent(mActivity, holiday));

		// RESULT_OK tells the caller the save was requested; the write itself runs in the service
		// started above.
		mActivity.setResult(Activity.RESULT_OK);
		mActivity.finish();

		return true;
	}
}
