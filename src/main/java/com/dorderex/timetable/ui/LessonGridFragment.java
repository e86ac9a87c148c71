/*
 * Shows the selected timetable's lessons as a swipeable grid, one page per week, with a banner for
 * a holiday that covers the current date. The week cycle, current-week switch and first day of
 * week are read from shared preferences in onCreate. A cycle of 1 gives a single page. A longer
 * cycle gives 20000 pages whose index modulo the cycle picks the week. Each page the adapter
 * creates gets its own lesson loader, keyed by page position. onLoadFinished copies the rows into
 * mLessonMap and into the page's grid under that key, and item clicks look the lesson up again by
 * the current page. Selection (action) mode is shared by both click handlers and restored from
 * saved state, and each start or change of it refreshes every live grid.
 */
package com.dorderex.timetable.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.ui.widget.GridTimetable;
import com.dorderex.timetable.utils.TimeUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class LessonGridFragment extends Fragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<ObjectCursor<Lesson>>, TimetableContentFragment {
	/**
	 * todayDay is Calendar.DAY_OF_WEEK minus one, so Sunday is 0 and Saturday is 6.
	 */
	private int mWeekCycle, mCurrentWeekPosition, mFirstDay, todayDay;
	private String mSwitchWeeks;
	/**
	 * Lesson arrays per page position, filled by onLoadFinished and read back by the click
	 * handlers for the current page.
	 */
	private final SparseArray<Lesson[]> mLessonMap = new SparseArray<>();
	/**
	 * Only pages the adapter has instantiated and not yet destroyed, keyed by position, which is
	 * also the loader id.
	 */
	private final SparseArray<GridTimetable> mGridMap = new SparseArray<>();
	private MainActivity mActivity;
	private ViewPager mViewPager;
	private View mHolidayView;
	private TextView mHolidayText, mHolidayDatesText;
	private LessonPagerFragment.LessonCallback actionMode;
	/**
	 * Clears the action mode when it ends so later clicks open lessons again, and re-marks
	 * selections in every live grid.
	 */
	private final BaseCallback.Listener actionModeListener = new BaseCallback.Listener() {
		@Override
		public void onDestroy() {
			actionMode = null;
			LessonGridFragment.this.callNotifyDataSetChanged();
		}

		@Override
		public void onChange() {
			LessonGridFragment.this.callNotifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = (MainActivity) getActivity();
		setHasOptionsMenu(true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		mWeekCycle = Integer.parseInt(prefs.getString("weekcycle", "1"));
		mSwitchWeeks = prefs.getString("currentweek", "1");
		mFirstDay = Integer.parseInt(prefs.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));

		// Reopens selection mode with the lessons that onSaveInstanceState stored, so a selection
		// survives recreation.
		if (savedInstanceState != null) {
			List<Lesson> lessons = UiUtil.getSelectedLessons(savedInstanceState);
			if (lessons != null) {
				startActionMode(new LessonPagerFragment.LessonCallback(mActivity, actionModeListener, lessons));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Calendar now = TimeUtil.getUTCCalendar();
		todayDay = now.get(Calendar.DAY_OF_WEEK) - 1;

		// The offset 10000 - (10000 % cycle) is a multiple of the cycle near the middle of the
		// 20000 pages, so both directions can be swiped and position % cycle + 1 gives back the
		// week. With cycle 3 the offset is 9999, and week 2 gives position 10000, for which 10000
		// % 3 + 1 = 2.
		int currentWeekPosition = (mWeekCycle > 1) ? (TimeUtil.getWeek(now, Integer.toString(mWeekCycle), mSwitchWeeks, mFirstDay) - 1 + (10000 - (10000 % mWeekCycle))) : 0;
		mCurrentWeekPosition = currentWeekPosition;
		LessonPagerAdapter pagerAdapter = new LessonPagerAdapter();

		View root = inflater.inflate(R.layout.lessonpagerfragment, container, false);
		PagerTabStrip tabStrip = root.findViewById(R.id.lesson_tabs);
		tabStrip.setDrawFullUnderline(true);
		// With a one-week cycle there is only one page, so the week tabs are hidden.
		tabStrip.setVisibility((mWeekCycle == 1) ? View.GONE : View.VISIBLE);
		tabStrip.setTabIndicatorColorResource(R.color.accent);
		mViewPager = root.findViewById(R.id.lesson_days);
		mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.viewpager_page_margin));
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setCurrentItem(currentWeekPosition);

		mHolidayView = root.findViewById(R.id.lesson_holiday);
		mHolidayText = root.findViewById(R.id.lesson_holiday_name);
		mHolidayDatesText = root.findViewById(R.id.lesson_holiday_dates);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Holiday loader id 77788 lies above every page position (0 to 19999), so it cannot clash
		// with a page's lesson loader.
		LoaderManager.getInstance(this).initLoader(77788, null, mHolidayCallback);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (actionMode != null) {
			UiUtil.putSelectedLessons(outState, actionMode.selected());
		}
	}

	@Override
	public void restartLoader() {
		// Walks only the grids that currently exist and restarts a loader only if it already
		// exists, so destroyed pages are not reloaded.
		if (mGridMap != null) {
			for (int i = 0; i < mGridMap.size(); i++) {
				int key = mGridMap.keyAt(i);
				Loader<ObjectCursor<Lesson>> loader = LoaderManager.getInstance(this).getLoader(key);
				if (loader != null) {
					LoaderManager.getInstance(this).restartLoader(key, null, this);
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_timetable, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.main_newlesson) {
			String timetableId = mActivity.getSelectedTimetableId();
			// The week for a new lesson comes from the visible page, e.g. page 10001 with cycle 2
			// gives 10001 % 2 + 1 = 2. A one-week cycle passes 0.
			int week = (mWeekCycle == 1) ? 0 : (mViewPager.getCurrentItem() % mWeekCycle + 1);
			UiUtil.createLesson(mActivity, timetableId, week, todayDay);
			return true;
		} else if (id == R.id.main_newtask) {
			UiUtil.createTask(getActivity(), mActivity.getSelectedTimetableId());
			return true;
		} else if (id == R.id.main_search) {
			mActivity.onSearchRequested();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An id of -1 marks a cell holding a lesson, and position indexes that page's lesson
		// array. Any other id goes to createLesson together with the position, and only while no
		// selection mode is active.
		if (id == -1) {
			Lesson lesson = mLessonMap.get(mViewPager.getCurrentItem())[position];
			if (actionMode != null) {
				actionMode.addOrRemove(lesson);
			} else {
				mActivity.showItem(lesson, false, false);
			}
		} else if (actionMode == null) {
			String timetableId = mActivity.getSelectedTimetableId();
			int week = (mWeekCycle == 1) ? 0 : (mViewPager.getCurrentItem() % mWeekCycle + 1);
			UiUtil.createLesson(mActivity, timetableId, week, position, (int) id);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (id == -1) {
			Lesson lesson = mLessonMap.get(mViewPager.getCurrentItem())[position];
			if (actionMode != null) {
				actionMode.addOrRemove(lesson);
			} else {
				startActionMode(new LessonPagerFragment.LessonCallback(mActivity, actionModeListener, lesson));
			}
		} else if (actionMode == null) {
			String timetableId = mActivity.getSelectedTimetableId();
			int week = (mWeekCycle == 1) ? 0 : (mViewPager.getCurrentItem() % mWeekCycle + 1);
			UiUtil.createLesson(mActivity, timetableId, week, position, (int) id);
		}
		return true;
	}


	/**
	 * The field is set before the activity starts the mode so the listener and clicks see the
	 * active callback. The grids are then refreshed to show the selection.
	 */
	private void startActionMode(LessonPagerFragment.LessonCallback callback) {
		actionMode = callback;
		mActivity.startActionMode(actionMode);
		callNotifyDataSetChanged();
	}

	public boolean isActionModeActive() {
		return actionMode != null;
	}

	private void callNotifyDataSetChanged() {
		for (int i = 0; i < mGridMap.size(); i++) {
			// Each live grid recomputes its highlight from the activity's currently selected
			// object.
			mGridMap.valueAt(i).resetSelection(mActivity.getSelectedObject());
        }
	}

	@Override
	public Loader<ObjectCursor<Lesson>> onCreateLoader(int id, Bundle args) {
		// The loader id is the page position, so a page's week is its position modulo the cycle
		// plus one, or 0 for a one-week cycle.
		int week = (mWeekCycle == 1) ? 0 : ((id % mWeekCycle) + 1);
		return TimetableProviderQueries.getWeekCursorLoader(mActivity, week, mActivity.getSelectedTimetableId());
	}

	@Override
	public void onLoadFinished(Loader<ObjectCursor<Lesson>> loader, ObjectCursor<Lesson> data) {
		// The array is sized to the row count and filled by cursor position, so order matches the
		// query's row order.
		Lesson[] lessons = new Lesson[data.getCount()];
		if (data.moveToFirst()) {
			do {
				lessons[data.getPosition()] = data.getModel();
			} while (data.moveToNext());
		}

		// The array is stored under the page id before the grid gets it, so clicks on that grid
		// find the same lessons.
		mLessonMap.put(loader.getId(), lessons);
		mGridMap.get(loader.getId()).setLessonArray(lessons, mActivity, this);
	}

	@Override
	public void onLoaderReset(Loader<ObjectCursor<Lesson>> loader) {
		// nothing to do
	}

	@Override
	public int getNavigationItem() {
		return 2;
	}

	private final LoaderManager.LoaderCallbacks<ObjectCursor<Holiday>> mHolidayCallback = new LoaderManager.LoaderCallbacks<ObjectCursor<Holiday>>() {
		@Override
		public Loader<ObjectCursor<Holiday>> onCreateLoader(int id, Bundle args) {
			// Queries holidays for the current UTC time in the selected timetable.
			return TimetableProviderQueries.getHolidaysForDateCursorLoader(mActivity, TimeUtil.getUTCCalendar().getTimeInMillis(), mActivity.getSelectedTimetableId());
		}

		@Override
		public void onLoadFinished(Loader<ObjectCursor<Holiday>> loader, ObjectCursor<Holiday> data) {
			// Only the first matching holiday is shown; with no row the banner is hidden.
			if (data.moveToFirst()) {
				Holiday holiday = data.getModel();
				mHolidayView.setVisibility(View.VISIBLE);
				mHolidayText.setText(holiday.getName());
				DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
				// The date format uses UTC to match the UTC calendars used for dates here.
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				mHolidayDatesText.setText(TimeUtil.formatHoliday(mActivity, df, holiday));
			} else {
				mHolidayView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onLoaderReset(Loader<ObjectCursor<Holiday>> loader) {
			mHolidayView.setVisibility(View.GONE);
		}
	};

	private class LessonPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// 20000 pages let the user swipe far in either direction from the start page chosen in
			// onCreateView.
			return (mWeekCycle == 1) ? 1 : 20000;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			GridTimetable view = new GridTimetable(mActivity, null);
			// Each grid gets both the current-week position and its own position.
			view.setPositions(mCurrentWeekPosition, position);
			view.setOnItemClickListener(LessonGridFragment.this);
			view.setOnItemLongClickListener(LessonGridFragment.this);

			mGridMap.put(position, view);
			// initLoader reuses an existing loader with the same id, so a page that is recreated
			// gets its data again without a new query.
			LoaderManager.getInstance(LessonGridFragment.this).initLoader(position, null, LessonGridFragment.this);
			container.addView(view);
			return view;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Weeks 1 to 3 get their own title, and any week above 3 shares the fourth title. With
			// cycle 2, page 9999 is week 2.
			int week = (position % mWeekCycle) + 1;
			int title;
			if (week == 1) {
				title = R.string.main_menuweeka;
			} else if (week == 2) {
				title = R.string.main_menuweekb;
			} else if (week == 3) {
				title = R.string.main_menuweekc;
			} else {
				title = R.string.main_menuweekd;
			}
			return getString(title);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Destroying the loader and map entry with the page keeps mGridMap limited to live
			// pages, so restartLoader and onLoadFinished only touch grids that exist.
			LoaderManager.getInstance(LessonGridFragment.this).destroyLoader(position);
			mGridMap.remove(position);
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
