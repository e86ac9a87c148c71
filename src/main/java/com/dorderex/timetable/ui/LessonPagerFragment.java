/*
 * Shows a timetable's lessons as a near-endless row of day pages, where each page is a list filled
 * by its own loader whose id is the page position. A position encodes the weekday as position
 * modulo the number of enabled days and, when a multi-week cycle is set, the week as (position /
 * days) modulo cycle, plus one; the loader, the empty-page button, the new-lesson menu item and
 * the page titles all decode it this way. The pager adapter records each live list in mListMap so
 * loader results and selection refreshes can reach it, and removes it when the page is destroyed.
 * A contextual selection mode tracks chosen lessons and survives recreation through saved state,
 * while a separate loader shows a banner when today falls in a holiday. Settings are read in
 * onCreate, and onCreateView depends on them.
 */
package com.dorderex.timetable.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.dorderex.timetable.data.model.Item;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class LessonPagerFragment extends Fragment implements View.OnClickListener,
                                                             AdapterView.OnItemClickListener,
                                                             AdapterView.OnItemLongClickListener,
                                                             LoaderManager.LoaderCallbacks<ObjectCursor<Lesson>>,
                                                             TimetableContentFragment {

    /**
     * Maps a page position, which is also that page's loader id, to the list shown on it; it holds
     * only pages that are currently instantiated.
     */
    private final SparseArray<ListView> mListMap = new SparseArray<>();

    private MainActivity mActivity;
    private LayoutInflater mInflater;
    private DateFormat mTimeFormat;
    private ViewPager mViewPager;
    /**
     * Number of weeks in the rotation; 1 means weeks are not told apart and lessons are queried
     * with week 0.
     */
    private int mWeekCycle;
    private String mSwitchWeeks;
    /**
     * Enabled weekday values in page order, starting from mFirstDay; a page shows the day at index
     * position % length.
     */
    private int[] mEnabledDays;
    private int mFirstDay;
    private View mHolidayView;
    private TextView mHolidayText;
    private TextView mHolidayDatesText;

    /**
     * Non-null only while the selection mode is active; the listener below sets it back to null
     * when the mode ends.
     */
    private LessonCallback actionMode;
    private final BaseCallback.Listener actionModeListener = new BaseCallback.Listener() {

        @Override
        public void onChange() {
            // The selection changed, so visible rows are rebound to update their activated state.
            callNotifyDataSetChanged();
        }

        @Override
        public void onDestroy() {
            actionMode = null;
            callNotifyDataSetChanged(); // clears selected Lessons
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        mInflater = mActivity.getLayoutInflater();

        mTimeFormat = android.text.format.DateFormat.getTimeFormat(mActivity);
        // Formatting in UTC keeps the device's zone offset from being added to lesson times.
        mTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        setHasOptionsMenu(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mWeekCycle = Integer.parseInt(prefs.getString("weekcycle", "1"));
        mSwitchWeeks = prefs.getString("currentweek", "1");
        Set<String> enabledSet = prefs.getStringSet("enableddays", PreferenceUtil.DEF_ENABLEDDAYS);
        mFirstDay = Integer.parseInt(prefs.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
        // Builds the ordered enabled-day array from the stored set, beginning at the configured
        // first day of the week.
        mEnabledDays = TimeUtil.getEnabledDays(enabledSet, mFirstDay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If today is not an enabled day, this moves forward to the next one, so the pager opens
        // on a day that has a page.
        Calendar currentDate = TimeUtil.setToNextEnabledDay(TimeUtil.getUTCCalendar(), mEnabledDays);
        // DAY_OF_WEEK counts from 1, hence the minus one before finding its index among the
        // enabled days.
        int currentWeekDay = TimeUtil.getPositionForDay(currentDate.get(Calendar.DAY_OF_WEEK) - 1, mEnabledDays);
        int startPosition;
        if (mWeekCycle > 1) {
            // \frac{10000 - 10000 \text{ mod } (\text{size of day cycle} * \text{week cycle})}{\text{size of day cycle}} * \text{size of day cycle}
            int currentWeek = TimeUtil.getWeek(currentDate, Integer.toString(mWeekCycle), mSwitchWeeks, mFirstDay);
            // Example with 5 enabled days and a 2-week cycle: 10000 % 10 = 0, so the base is
            // 10000; week 2 at day index 3 gives 10000 + 5 + 3 = 10008, which decodes as 10008 % 5
            // = 3 and (10008 / 5) % 2 + 1 = 2. Rounding the base down to a whole cycle is what
            // makes the decoding line up.
            startPosition = (10000 - ((10000) % (mWeekCycle * mEnabledDays.length))) + ((currentWeek - 1) * mEnabledDays.length) + currentWeekDay;
        } else {
            // With 7 enabled days, 10000 % 7 = 4, so the base is 9996, a multiple of 7, plus
            // today's index; starting near the middle of the 20000 pages leaves room to swipe both
            // ways.
            startPosition = (10000 - ((10000) % mEnabledDays.length)) + currentWeekDay;
        }

        LessonPagerAdapter lessonAdapter = new LessonPagerAdapter();

        View root = inflater.inflate(R.layout.lessonpagerfragment, container, false);

        PagerTabStrip tabStrip = root.findViewById(R.id.lesson_tabs);
        tabStrip.setDrawFullUnderline(true);
        tabStrip.setTabIndicatorColorResource(R.color.accent);

        mViewPager = root.findViewById(R.id.lesson_days);
        mViewPager.setPageMargin(getResources()
                .getDimensionPixelSize(R.dimen.viewpager_page_margin));
        mViewPager.setAdapter(lessonAdapter);
        // Must follow setAdapter; the pager then instantiates pages around this position, which
        // starts their loaders.
        mViewPager.setCurrentItem(startPosition);

        mHolidayView = root.findViewById(R.id.lesson_holiday);
        mHolidayText = root.findViewById(R.id.lesson_holiday_name);
        mHolidayDatesText = root.findViewById(R.id.lesson_holiday_dates);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            List<Lesson> lessons = UiUtil.getSelectedLessons(savedInstanceState);
            // Rebuilds the selection mode from lessons saved by onSaveInstanceState.
            if (lessons != null) startActionMode(new LessonCallback(
                    mActivity, actionModeListener, lessons));
        }
        // Id 77788 is above the page positions 0 to 19999, so the holiday loader does not clash
        // with per-page loaders in the same LoaderManager.
        LoaderManager.getInstance(this).initLoader(77788,
                null, mHolidayCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the selected lessons so onActivityCreated can restore the selection mode after
        // recreation.
        if (actionMode != null) UiUtil.putSelectedLessons(outState, actionMode.selected());
    }

    @Override
    public void restartLoader() {
        if (mListMap != null) {
            // Only pages in mListMap are restarted, so the query runs again with current settings,
            // such as the selected timetable; the holiday loader is left alone.
            for (int i = 0; i < mListMap.size(); i++) {
                int key = mListMap.keyAt(i);
                Loader<ObjectCursor<Lesson>> loader = LoaderManager.getInstance(this).getLoader(key);
                if (loader != null) LoaderManager.getInstance(this).restartLoader(key, null, this);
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
        if (item.getItemId() == R.id.main_newlesson) {
            int position = mViewPager.getCurrentItem();
            // Uses the same position decoding as onCreateLoader, so the new lesson lands on the
            // week and day of the visible page.
            int week = mWeekCycle != 1 ? (position / mEnabledDays.length) % mWeekCycle + 1 : 0;
            int weekday = mEnabledDays[position % mEnabledDays.length];
            String timetableId = mActivity.getSelectedTimetableId();
            UiUtil.createLesson(mActivity, timetableId, week, weekday);
            return true;
        } else if (item.getItemId() == R.id.main_newtask) {
            UiUtil.createTask(getActivity(), mActivity.getSelectedTimetableId());
            return true;
        } else if (item.getItemId() == R.id.main_search) {
            mActivity.onSearchRequested();
            return true;
        }
        return false;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list adapter's getItem returns the Lesson model rather than the cursor, which makes
        // this cast work.
        Lesson lesson = (Lesson) parent.getItemAtPosition(position);
        // While selecting, a tap toggles a lesson's selection instead of opening it.
        if (actionMode != null) {
            actionMode.addOrRemove(lesson);
        } else {
            mActivity.showItem(lesson, false, false);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Lesson lesson = (Lesson) parent.getItemAtPosition(position);
        if (actionMode != null) {
            actionMode.addOrRemove(lesson);
        } else {
            startActionMode(new LessonCallback(mActivity, actionModeListener, lesson));
        }
        // Returning true consumes the long press, so a normal click is not delivered as well.
        return true;
    }

    private void startActionMode(LessonCallback callback) {
        // Set before refreshing, so bindView sees the new selection.
        actionMode = callback;
        mActivity.startActionMode(callback);
        callNotifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The tag is the page position set in instantiateItem, so the empty-page button creates a
        // lesson for that page's week and day.
        int position = (Integer) v.getTag();
        int week = mWeekCycle == 1 ? 0 : (position / mEnabledDays.length) % mWeekCycle + 1;
        int weekday = mEnabledDays[position % mEnabledDays.length];
        String timetableId = mActivity.getSelectedTimetableId();
        UiUtil.createLesson(mActivity, timetableId, week, weekday);
    }

    private void callNotifyDataSetChanged() {
        // Refreshes every live page, not only the visible one, since neighbouring pages are
        // already laid out.
        for (int i = 0; i < mListMap.size(); i++) {
            ListView list = mListMap.valueAt(i);
            ((LessonListAdapter) list.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public Loader<ObjectCursor<Lesson>> onCreateLoader(int id, Bundle args) {
        // The loader id is the page position, given as such by instantiateItem.
        int position = id;
        int week = mWeekCycle == 1 ? 0 : (position / mEnabledDays.length) % mWeekCycle + 1;
        int weekday = mEnabledDays[position % mEnabledDays.length];
        return TimetableProviderQueries.getDayCursorLoader(mActivity, week, weekday, mActivity.getSelectedTimetableId());
    }

    @Override
    public void onLoadFinished(Loader<ObjectCursor<Lesson>> loader,
            ObjectCursor<Lesson> data) {
        // The list is found by loader id; swapCursor, unlike changeCursor, leaves closing the old
        // cursor to the loader.
        ListView lv = mListMap.get(loader.getId());
        ((LessonListAdapter) lv.getAdapter()).swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<ObjectCursor<Lesson>> loader) {
        // Detaching the cursor stops the list from reading one the loader is about to release.
        ListView lv = mListMap.get(loader.getId());
        ((LessonListAdapter) lv.getAdapter()).swapCursor(null);
    }

    private class LessonListAdapter extends CursorAdapter {

        public LessonListAdapter(Context context) {
            // Starts without a cursor and no flags; onLoadFinished supplies data.
            super(context, null, 0);
        }

        @Override
        public Object getItem(int position) {
            // Unwraps the model so click handlers receive Lesson objects.
            return ((ObjectCursor<?>) super.getItem(position)).getModel();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Lookups are done once here and cached in the holder that bindView reuses.
            final View v = mInflater.inflate(R.layout.lessonlistfragment_item, parent, false);

            DayViewHolder holder = new DayViewHolder();
            holder.colorImage = v.findViewById(R.id.lesson_item_icon);
            holder.lessonText = v.findViewById(R.id.lesson_item_times);
            holder.subjectText = v.findViewById(R.id.lesson_item_subject);
            holder.infoText = v.findViewById(R.id.lesson_item_info);
            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Lesson lesson = ((ObjectCursor<Lesson>)cursor).getModel();

            Item selected = mActivity.getSelectedObject();
            // A row is highlighted when its lesson is the item shown in detail or is part of the
            // current selection.
            boolean activated =
                    (selected != null && selected instanceof Lesson && selected.getId().equals(lesson.getId())) || (actionMode != null && actionMode.isSelected(lesson));
            view.setActivated(activated);

            String name = lesson.getSubject();

            String start = TimeUtil.getTimeString(mTimeFormat, lesson.getStart());
            String end = TimeUtil.getTimeString(mTimeFormat, lesson.getEnd());
            String time = String.format(getString(R.string.day_time), start, end);

            String lessonText = time;
            // A positive lesson number is shown before the time range; otherwise only the range
            // appears.
            if (lesson.getLesson() > 0) {
                lessonText = String.format(getString(R.string.day_lessontime), lesson.getLesson(), time);
            }

            DayViewHolder holder = (DayViewHolder) view.getTag();
            holder.colorImage.setImageTintList(ColorStateList.valueOf(lesson.getColor()));
            holder.lessonText.setText(lessonText);
            holder.subjectText.setText(name);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference picks the third line: "type", "room" (the default), and any other
            // value shows the teacher.
            String third = prefs.getString("thirdinfo", "room");
            String thirdText;
            if (third.equals("type")) {
                thirdText = lesson.getType();
            } else if (third.equals("room")) {
                thirdText = lesson.getRoom();
            } else {
                thirdText = lesson.getTeacher();
            }
            holder.infoText.setText(thirdText);
            // Hidden when empty so the row does not keep a blank line.
            holder.infoText.setVisibility(thirdText.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private static class DayViewHolder {
        public ImageView colorImage;
        public TextView lessonText;
        public TextView subjectText;
        public TextView infoText;

    }

    /**
     * Creates one inflated list page per position, wired to this fragment's click handlers and a
     * per-page loader.
     */
    private class LessonPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View root = mInflater.inflate(R.layout.lessonlistfragment, container,
                    false);
            root.setBackgroundColor(Color.TRANSPARENT);

            View button = root.findViewById(R.id.lesson_empty_button);
            button.setOnClickListener(LessonPagerFragment.this);
            button.setTag(position);

            ListView list = root.findViewById(android.R.id.list);
            list.setOnItemClickListener(LessonPagerFragment.this);
            list.setOnItemLongClickListener(LessonPagerFragment.this);
            list.setAdapter(new LessonListAdapter(mActivity));
            list.setEmptyView(root.findViewById(android.R.id.empty));
            // Registered before initLoader because a loader that already has data may deliver it
            // right away, and onLoadFinished needs the list in the map.
            mListMap.put(position, list);

            LoaderManager.getInstance(LessonPagerFragment.this).initLoader(position, null, LessonPagerFragment.this);

            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Destroying the loader and dropping the list together keeps loader callbacks from
            // looking up a page that no longer exists.
            LoaderManager.getInstance(LessonPagerFragment.this).destroyLoader(position);
            mListMap.remove(position);
            container.removeView((View) object);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            int weekday = mEnabledDays[position % mEnabledDays.length];
            String weekdayText = TimeUtil.getStringForDay(weekday, Calendar.LONG);

            String text;
            if (mWeekCycle > 1) {
                // Same week decoding as elsewhere, so the title matches the lessons the page
                // loads.
                int week = (position / mEnabledDays.length) % mWeekCycle + 1;
                String weekText = TimeUtil.getWeekString(mActivity, week);
                text = String.format(getString(R.string.lessondetail_weekday), weekdayText, weekText);
            } else {
                text = weekdayText;
            }

            return text;
        }

        @Override
        public int getCount() {
            // A large fixed count makes swiping feel endless; positions are reduced by modulo
            // everywhere they are used.
            return 20000;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the root view itself, so identity comparison is enough.
            return view == object;
        }
    }

    @Override
    public int getNavigationItem() {
        return 1;
    }

    /**
     * Selection-mode callback for lessons: it supplies the menu and item ids and sends edit and
     * delete to UiUtil.
     */
    static final class LessonCallback extends BaseCallback<Lesson> {

        private final Activity activity;

        LessonCallback(Activity activity, BaseCallback.Listener listener, Lesson lesson) {
            super(listener, lesson);
            this.activity = activity;
        }

        LessonCallback(Activity activity, BaseCallback.Listener listener, List<Lesson> lessons) {
            super(listener, lessons);
            this.activity = activity;
        }

        @Override
        int menu() {
            return R.menu.lessondetailfragment;
        }

        @Override
        int editId() {
            return R.id.lesson_detail_edit;
        }

        @Override
        int deleteId() {
            return R.id.lesson_detail_delete;
        }

        @Override
        void edit(Lesson lesson) {
            UiUtil.editLesson(activity, lesson);
        }

        @Override
        void delete(List<Lesson> lessons) {
            UiUtil.deleteLesson(activity, lessons);
        }
    }

    /**
     * Loads holidays covering the current moment in UTC for the selected timetable and toggles the
     * banner.
     */
    private final LoaderManager.LoaderCallbacks<ObjectCursor<Holiday>> mHolidayCallback = new LoaderManager.LoaderCallbacks<ObjectCursor<Holiday>>() {

        @Override
        public Loader<ObjectCursor<Holiday>> onCreateLoader(int id,
                Bundle args) {
            return TimetableProviderQueries.getHolidaysForDateCursorLoader(mActivity, TimeUtil.getUTCCalendar().getTimeInMillis(), mActivity.getSelectedTimetableId());
        }

        @Override
        public void onLoadFinished(Loader<ObjectCursor<Holiday>> loader,
                ObjectCursor<Holiday> data) {
            // Only the first matching holiday is shown; an empty result hides the banner.
            if (data.moveToFirst()) {
                Holiday holiday = data.getModel();

                mHolidayView.setVisibility(View.VISIBLE);
                mHolidayText.setText(holiday.getName());

                DateFormat format = android.text.format.DateFormat.getDateFormat(getActivity());
                // UTC matches how dates are taken from TimeUtil.getUTCCalendar, so the shown dates
                // do not shift by the device offset.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                mHolidayDatesText.setText(TimeUtil.formatHoliday(mActivity, format, holiday));
            } else {
                mHolidayView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<ObjectCursor<Holiday>> loader) {
            mHolidayView.setVisibility(View.GONE);
        }

    };
}
