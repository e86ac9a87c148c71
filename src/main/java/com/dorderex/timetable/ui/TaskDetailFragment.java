/*
 * Shows one timetable task in a detail pane and keeps it in step with the content provider. The
 * task comes in through the fragment arguments and is read in onCreate. A loader keyed on its id
 * swaps in the stored copy whenever the query returns a row, and each delivery reruns fillView.
 * fillView writes the fields into the views, hides empty rows, and tints the toolbar, icons and
 * status bar with the task color. Toggling the done box writes a changed copy on a background
 * thread, while the toolbar menu hands editing and deletion to UiUtil.
 */
package com.dorderex.timetable.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;

public class TaskDetailFragment extends Fragment
		implements CompoundButton.OnCheckedChangeListener,
				LoaderManager.LoaderCallbacks<ObjectCursor<Task>>,
				TimetableDetailFragment {

	/**
	 * Cast from getActivity, so the host must be a MainActivity; fillView reads its mTablet flag.
	 */
	private MainActivity context;
	private Task task;

	private Toolbar toolbar;
	private TextView subjectTextView;
	private CheckBox doneBox;
	private TextView dateTextView;
	private ImageView dateImageView;
	private TextView typeTextView;
	private ImageView typeImageView;
	private TextView nameTextView;
	private ImageView nameImageView;
	private View notesDivider;
	private TextView notesHeader;
	private TextView notesTextView;

	/**
	 * The task travels in the arguments bundle so it is still there when the fragment is
	 * re-created; onCreate reads it back.
	 */
	public static TaskDetailFragment newInstance(Task task) {
		TaskDetailFragment taskDetailFragment = new TaskDetailFragment();
		Bundle args = new Bundle();
		UiUtil.putTask(args, task);
		taskDetailFragment.setArguments(args);
		return taskDetailFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (MainActivity) getActivity();
		task = UiUtil.getTask(getArguments());
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Loader id 0 queries by the id of the task read in onCreate, so onCreate must already
		// have run.
		LoaderManager.getInstance(this).initLoader(0, null, this);
		View view = inflater.inflate(R.layout.taskdetailfragment, container, false);

		NestedScrollView scrollView =
				view.findViewById(R.id.task_detail_scrollview);
		toolbar = view.findViewById(R.id.task_detail_toolbar);
		subjectTextView = view.findViewById(R.id.task_detail_subject);
		doneBox = view.findViewById(R.id.task_detail_done);
		dateTextView = view.findViewById(R.id.task_detail_date_text);
		dateImageView = view.findViewById(R.id.task_detail_date_icon);
		typeTextView = view.findViewById(R.id.task_detail_type_text);
		typeImageView = view.findViewById(R.id.task_detail_type_icon);
		nameTextView = view.findViewById(R.id.task_detail_name_text);
		nameImageView = view.findViewById(R.id.task_detail_name_icon);
		notesDivider = view.findViewById(R.id.task_detail_notes_divider);
		notesHeader = view.findViewById(R.id.task_detail_notes_header);
		notesTextView = view.findViewById(R.id.task_detail_notes_text);

		// setY sets translationY to y minus the toolbar top, which pins the toolbar to the top of
		// the scrolled area. The subject and done box copy that translation so they move with it.
		scrollView.setOnScrollChangeListener(
				(NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
					toolbar.setY(scrollY);
					subjectTextView.setTranslationY(toolbar.getTranslationY());
					doneBox.setTranslationY(toolbar.getTranslationY());
				});
		toolbar.setY(scrollView.getScrollY());
		// Gives the same value the listener would give, for the current scroll offset before any
		// scroll event. For example, scrollY 120 and toolbar top 0 give a translation of 120.
		subjectTextView.setTranslationY(scrollView.getScrollY() - toolbar.getTop());
		doneBox.setTranslationY(scrollView.getScrollY() - toolbar.getTop());

		// The navigation button leaves detail mode through the host activity.
		toolbar.setNavigationOnClickListener((v) -> ((MainActivity) getActivity()).finishDetailMode());
		toolbar.inflateMenu(R.menu.taskdetailfragment);
		// Toolbar menu clicks take the same path as options-menu clicks.
		toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);

		fillView();

		return view;
	}

	private void fillView() {
		// The formatter gets the calendar's UTC zone, so the stored millis are shown as a UTC date
		// rather than in the device zone.
		Calendar calendar = TimeUtil.getUTCCalendar();
		calendar.setTimeInMillis(task.getDate());
		DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
		dateFormat.setTimeZone(calendar.getTimeZone());

		subjectTextView.setText(task.getSubject());

		// The listener is detached while the box is set from the model, so this setChecked does
		// not fire onCheckedChanged and a provider write; it is reattached afterwards.
		doneBox.setOnCheckedChangeListener(null);
		doneBox.setChecked(task.getDone());
		doneBox.setOnCheckedChangeListener(this);

		dateTextView.setText(dateFormat.format(calendar.getTime()));
		typeTextView.setText(task.getCustomType());
		nameTextView.setText(task.getName());
		notesTextView.setText(task.getNotes());

		// A row with empty text is hidden, and its icon, or for notes the header, copies that
		// visibility.
		dateTextView.setVisibility(TextUtils.isEmpty(dateTextView.getText()) ? View.GONE : View.VISIBLE);
		dateImageView.setVisibility(dateTextView.getVisibility());
		typeTextView.setVisibility(TextUtils.isEmpty(typeTextView.getText()) ? View.GONE : View.VISIBLE);
		typeImageView.setVisibility(typeTextView.getVisibility());
		nameTextView.setVisibility(TextUtils.isEmpty(nameTextView.getText()) ? View.GONE : View.VISIBLE);
		nameImageView.setVisibility(nameTextView.getVisibility());
		notesTextView.setVisibility(TextUtils.isEmpty(notesTextView.getText()) ? View.GONE : View.VISIBLE);
		notesHeader.setVisibility(notesTextView.getVisibility());

		// The divider appears only when notes and at least one of date, type or name are showing.
		// With notes alone, it stays hidden.
		if (notesTextView.getVisibility() == View.VISIBLE
				&& (dateTextView.getVisibility() == View.VISIBLE
				|| typeTextView.getVisibility() == View.VISIBLE
				|| nameTextView.getVisibility() == View.VISIBLE)) {
			notesDivider.setVisibility(View.VISIBLE);
		} else {
			notesDivider.setVisibility(View.GONE);
		}

		// A color of 0 counts as none. The status bar then turns black and the tints are left
		// unchanged.
		if (task.getColor() != 0) {
			if (!context.mTablet) {
				// On phones the status_bar color is composited over the task color, so any
				// translucency in status_bar shades the task color.
				int statusBarColor = ColorUtils.compositeColors(
						ContextCompat.getColor(context, R.color.status_bar),
						task.getColor());
				UiUtil.setStatusBarColor(context, statusBarColor);
			}

			ColorStateList s = ColorStateList.valueOf(task.getColor());
			toolbar.setBackgroundTintList(s);
			dateImageView.setImageTintList(s);
			typeImageView.setImageTintList(s);
			nameImageView.setImageTintList(s);
			notesHeader.setTextColor(s);
		} else {
			UiUtil.setStatusBarColor(context, Color.BLACK);
		}
	}

	@Override
	public String getShownItemId() {
		// Returns null when no task has been set.
		return task != null ? task.getId() : null;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Runs the provider write off the main thread. The task field is replaced on the main
		// thread with the copy that carries the new done state.
		task = task.withDone(isChecked);
		final Task updated = task;
		// Each toggle starts its own thread to write the captured copy.
		new Thread(() -> TimetableProviderCUD.updateTask(context, updated)).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		// Edit and delete both pass the current task to UiUtil and then defer to super for the
		// result; delete wraps it in a one-item list.
		if (i == R.id.task_detail_edit) {
			UiUtil.editTask(getActivity(), task);
			return super.onOptionsItemSelected(item);

		} else if (i == R.id.task_detail_delete) {
			UiUtil.deleteTask(getActivity(), Collections.singletonList(task));
			return super.onOptionsItemSelected(item);

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<ObjectCursor<Task>> onCreateLoader(int id, Bundle args) {
		return TimetableProviderQueries.getTaskCursorLoader(context, task.getId());
	}

	@Override
	public void onLoadFinished(Loader<ObjectCursor<Task>> loader, ObjectCursor<Task> cursor) {
		// An empty cursor leaves the current task and views as they are. A row replaces the task,
		// so later toggles and menu actions use the stored copy.
		if (cursor.moveToFirst()) {
			task = cursor.getModel();
			fillView();
		}
	}

	/**
	 * No reference to the cursor is kept, so there is nothing to release here.
	 */
	@Override
	public void onLoaderReset(Loader<ObjectCursor<Task>> loader) {}
}
