package com.dorderex.timetable.ui;

import android.os.Bundle;

/**
 * Hosts TaskEditFragment, which creates or edits the task passed in the "taskobject" extra.
 */
public class TaskEditActivity extends TimetableActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, TaskEditFragment.newInstance(getIntent()))
				.commit();
		}
	}
}
