package com.dorderex.timetable.ui;

import android.os.Bundle;

/**
 * Hosts HolidayEditFragment, which edits the holiday passed in the "holidayobject" extra.
 */
public class HolidayEditActivity extends TimetableActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, HolidayEditFragment.newInstance(getIntent()))
				.commit();
		}
	}
}
