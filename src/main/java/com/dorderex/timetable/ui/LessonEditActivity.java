package com.dorderex.timetable.ui;

import android.os.Bundle;

/**
 * Hosts LessonEditFragment, which creates or edits the lesson passed in the "lessonobject" extra.
 */
public class LessonEditActivity extends TimetableActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, LessonEditFragment.newInstance(getIntent()))
				.commit();
		}
	}
}
