/*
 * Lists the lessons of the selected timetable that match a search query, with the matching part of
 * each subject coloured. The query comes from the fragment arguments, is replaced from saved
 * state, and changes through onSearchQueryChanged. Each change restarts the single loader (id 0),
 * whose cursor is swapped into a CursorAdapter. A click opens a lesson, or toggles it while
 * selection mode is active. A long click starts that mode, and the mode's listener refreshes the
 * list so selected rows show as activated.
 */
package com.dorderex.timetable.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Item;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LessonListFragment extends ListFragment
        implements AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<ObjectCursor<Lesson>>, TimetableContentFragment {
    private MainActivity mActivity;
    private LessonListAdapter mAdapter;
    private DateFormat mTimeFormat;
    private String mQuery;
    private LessonPagerFragment.LessonCallback actionMode;
    /**
     * Ends the selection mode reference on destroy and redraws rows so their activated state
     * matches the selection.
     */
    private final BaseCallback.Listener actionModeListener = new BaseCallback.Listener() {
        @Override
        public void onDestroy() {
            actionMode = null;
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onChange() {
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Builds the fragment with the query in its arguments, where onCreate reads it.
     */
    static LessonListFragment newInstance(String query) {
        LessonListFragment fragment = new LessonListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (MainActivity) getActivity();
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(mActivity);
        // Lesson times are formatted in UTC.
        mTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mAdapter = new LessonListAdapter(mActivity);
        mQuery = getArguments().getString("query");
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lessonlistfragment, container, false);

        TextView tv = v.findViewById(R.id.lesson_empty_text);
        tv.setText(R.string.day_noresults);

        ListView list = v.findViewById(android.R.id.list);
        list.setOnItemLongClickListener(this);
        list.setEmptyView(v.findViewById(android.R.id.empty));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(mAdapter);
        if (savedInstanceState != null) {
            // A saved query replaces the argument one, so a query changed by onSearchQueryChanged
            // survives recreation.
            mQuery = savedInstanceState.getString("query");
            List<Lesson> lessons = UiUtil.getSelectedLessons(savedInstanceState);
            if (lessons != null) {
                startActionMode(new LessonPagerFragment.LessonCallback(mActivity, actionModeListener, lessons));
            }
        }
        // The adapter is attached before the loader starts, so the first result has somewhere to
        // go.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", mQuery);
        if (actionMode != null) {
            UiUtil.putSelectedLessons(outState, actionMode.selected());
        }
    }

    @Override
    public void restartLoader() {
        // Restarts only if the loader was already created; otherwise onActivityCreated will create
        // it.
        Loader<ObjectCursor<Lesson>> loader = LoaderManager.getInstance(this).getLoader(0);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItemAtPosition returns the Lesson model because the adapter's getItem is overridden
        // to unwrap the cursor.
        Lesson lesson = (Lesson) l.getItemAtPosition(position);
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
            startActionMode(new LessonPagerFragment.LessonCallback(mActivity, actionModeListener, lesson));
        }
        return true;
    }

    /**
     * Sets the field before starting the mode, then redraws so the first selected row shows as
     * activated.
     */
    private void startActionMode(LessonPagerFragment.LessonCallback callback) {
        actionMode = callback;
        mActivity.startActionMode(actionMode);
        mAdapter.notifyDataSetChanged();
    }

    public void onSearchQueryChanged(String query) {
        mQuery = query;
        // Restarting makes onCreateLoader run again and read the new mQuery.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public Loader<ObjectCursor<Lesson>> onCreateLoader(int id, Bundle args) {
        return TimetableProviderQueries.getSearchLessonCursorLoader(mActivity, mQuery, mActivity.getSelectedTimetableId());
    }

    @Override
    public void onLoadFinished(Loader<ObjectCursor<Lesson>> loader, ObjectCursor<Lesson> data) {
        // swapCursor does not close the previous cursor; the loader keeps ownership of the cursors
        // it delivers.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<ObjectCursor<Lesson>> loader) {
        // Drops the cursor before the loader releases it, so the list no longer reads from it.
        mAdapter.swapCursor(null);
    }

    @Override
    public int getNavigationItem() {
        return -1;
    }

    /**
     * Caches the row's views, attached as the view tag in newView and read back in bindView.
     */
    private static class DayViewHolder {
        public ImageView colorImage;
        public TextView lessonText;
        public TextView subjectText;
        public TextView infoText;
    }

    private class LessonListAdapter extends CursorAdapter {
        public LessonListAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public Object getItem(int position) {
            // super.getItem returns the cursor moved to the position; getModel turns that row into
            // a Lesson.
            return ((ObjectCursor<Lesson>) super.getItem(position)).getModel();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.lessonlistfragment_item, parent, false);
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
            Lesson lesson = ((ObjectCursor<Lesson>) cursor).getModel();

            Item selected = mActivity.getSelectedObject();
            // A row is activated if it is the lesson the activity shows, matched by id, or if the
            // selection mode holds it.
            boolean activated = (selected != null && selected instanceof Lesson && selected.getId().equals(lesson.getId()))
                    || (actionMode != null && actionMode.isSelected(lesson));
            view.setActivated(activated);

            String subject = lesson.getSubject();
            String timeStart = TimeUtil.getTimeString(mTimeFormat, lesson.getStart());
            String timeEnd = TimeUtil.getTimeString(mTimeFormat, lesson.getEnd());
            String time = String.format(getString(R.string.day_time), timeStart, timeEnd);
            int number = lesson.getLesson();
            // A lesson number above 0 is added to the time text, e.g. number 3 wraps "start–end"
            // with day_lessontime.
            if (number > 0) {
                time = String.format(getString(R.string.day_lessontime), number, time);
            }
            DayViewHolder holder = (DayViewHolder) view.getTag();
            holder.colorImage.setImageTintList(ColorStateList.valueOf(lesson.getColor()));
            String day = TimeUtil.getStringForDay(lesson.getDay(), Calendar.LONG);

            // Any week cycle other than "1" adds the lesson's week label ahead of the day.
            if (!PreferenceManager.getDefaultSharedPreferences(mActivity).getString("weekcycle", "1").equals("1")) {
                String week = TimeUtil.getWeekString(context, lesson.getWeek());
                time = String.format(getString(R.string.day_weekdaylessontime), week, day, time);
            } else {
                time = String.format(getString(R.string.day_daylessontime), day, time);
            }
            holder.lessonText.setText(time);

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.accent));

            int qLength = mQuery.length();
            // The match is case-insensitive, lower-casing both strings in Locale.US. Subject
            // "Maths" with query "TH" gives index 2 and a span over characters 2 to 4.
            int index = subject.toLowerCase(Locale.US).indexOf(mQuery.toLowerCase(Locale.US));
            SpannableString string = new SpannableString(subject);
            // An empty query matches at index 0 but has length 0, so no span is added.
            if (index != -1 && qLength > 0) {
                string.setSpan(colorSpan, index, index + qLength, 0);
            }

            holder.subjectText.setText(string);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Picks the third line from the "thirdinfo" preference: "type", "room" (the default),
            // or the teacher for any other value.
            String thirdinfo = prefs.getString("thirdinfo", "room");

            if (thirdinfo.equals("type")) {
                thirdinfo = lesson.getType();
            } else if (thirdinfo.equals("room")) {
                thirdinfo = lesson.getRoom();
            } else {
                thirdinfo = lesson.getTeacher();
            }
            holder.infoText.setText(thirdinfo);
            // The info line is hidden when the chosen field is empty, so rows without it take no
            // extra space.
            boolean thirdinfoSet = !thirdinfo.isEmpty();
            holder.infoText.setVisibility(thirdinfoSet ? View.VISIBLE : View.GONE);
        }
    }
}
