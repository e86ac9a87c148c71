/*
 * Shows a timetable's tasks or exams, or search results, in a sticky-header list whose rows are
 * grouped by done state and due date. The arguments from newInstance pick either a type or a
 * query, and onCreate derives the search flag from them. onActivityCreated attaches the adapter,
 * restores any saved selection and starts loader 0, whose cursors flow into TasksListAdapter
 * through swapCursor. Ticking a row's checkbox writes the task back through TimetableProviderCUD
 * and offers an undo bar. A long press starts a multi-select action mode, whose listener rebinds
 * the rows and clears actionMode when it ends.
 */
package com.dorderex.timetable.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Item;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TasksListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, CompoundButton.OnCheckedChangeListener,
        LoaderManager.LoaderCallbacks<ObjectCursor<Task>>, TimetableContentFragment {
    private MainActivity mActivity;
    private LayoutInflater mInflater;
    private StickyListHeadersListView mListView;
    private TasksListAdapter mAdapter;
    /**
     * Non-null only while the selection mode runs: startActionMode sets it and the listener's
     * onDestroy clears it. Clicks and bindView branch on it.
     */
    TaskCallback actionMode;

    /**
     * Empty string when the fragment was not created with a query. In a non-search list it is only
     * used for highlighting, not for filtering.
     */
    private String mQuery;
    /**
     * Type 0 picks the task resources and navigation item; any other value picks the exam ones.
     */
    private int mType;
    private boolean mSearch;

    /**
     * Only "type" is stored, so onCreate reads a null query and treats the list as non-search.
     */
    static TasksListFragment newInstance(int type) {
        TasksListFragment fragment = new TasksListFragment();
        Bundle b = new Bundle();
        b.putInt("type", type);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Only a null query counts as non-search, so even an empty string here makes mSearch true.
     * Because "type" is absent, mType becomes 0.
     */
    static TasksListFragment newInstance(String query) {
        TasksListFragment fragment = new TasksListFragment();
        Bundle b = new Bundle();
        b.putString("query", query);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        mInflater = mActivity.getLayoutInflater();
        mAdapter = new TasksListAdapter(mActivity);

        // getInt returns 0 for a missing key, so search lists use the task icon and button texts.
        mType = getArguments().getInt("type");
        mQuery = getArguments().getString("query", null);
        if (mQuery == null) {
            mQuery = "";
            mSearch = false;
        } else {
            mSearch = true;
        }

        // Only non-search lists add the new-item and search menu entries.
        setHasOptionsMenu(!mSearch);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tasklistfragment, container, false);

        ImageView emptyImage = view.findViewById(R.id.task_empty_image);
        int emptyImageRes = mType == 0 ? R.drawable.ic_category_tasks : R.drawable.ic_category_exams;
        emptyImage.setImageResource(emptyImageRes);

        TextView emptyText = view.findViewById(R.id.task_empty_text);
        // In search mode the no-results text wins over both type-specific empty texts.
        int emptyTextRes = mSearch ? R.string.tasks_noresults : mType == 0 ?
                R.string.tasks_taskempty : R.string.tasks_examempty;
        emptyText.setText(emptyTextRes);

        TextView emptyButton = view.findViewById(R.id.task_empty_button);
        int emptyButtonRes = mType == 0 ? R.string.main_newtask : R.string.main_newexam;
        emptyButton.setText(emptyButtonRes);
        // The empty-state button runs onClick, which creates a new item of mType, just like the
        // menu entry.
        emptyButton.setOnClickListener(this);

        mListView = view.findViewById(android.R.id.list);
        mListView.setDrawingListUnderStickyHeader(false);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // The list shows this Group in place of the rows while the adapter has no rows.
        Group emptyView = view.findViewById(android.R.id.empty);
        mListView.setEmptyView(emptyView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
        mListView.setAdapter(mAdapter);
        if (savedInstanceState != null) {
            // The saved query overrides the argument value, so a changed search survives
            // recreation.
            mQuery = savedInstanceState.getString("query");

            // A saved selection rebuilds the action mode with those tasks before the loader has
            // delivered any rows.
            List<Task> selected = UiUtil.getSelectedTasks(savedInstanceState);
            if (selected != null) {
                startActionMode(new TaskCallback(mActivity, actionModeListener, selected));
            }
        }
        // initLoader reuses an existing loader 0 after recreation; otherwise it calls
        // onCreateLoader.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("query", mQuery);

        if (actionMode != null) {
            UiUtil.putSelectedTasks(outState, actionMode.selected());
        }
    }

    @Override
    public int getNavigationItem() {
        // Tasks map to navigation item 3 and exams to 4.
        return mType == 0 ? 3 : 4;
    }

    @Override
    public void restartLoader() {
        // Restarts only when loader 0 exists, so calls made before onActivityCreated do nothing.
        Loader loader = LoaderManager.getInstance(this).getLoader(0);
        if (loader != null) {
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_tasks, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.main_newtask) {
            UiUtil.createTask(getActivity(), mActivity.getSelectedTimetableId(), mType);
            return true;

        } else if (id == R.id.main_search) {
            mActivity.onSearchRequested();
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // While selecting, a tap toggles the task in the selection; otherwise the task is opened
        // in the activity.
        Task item = (Task) mAdapter.getItem(position);
        if (actionMode != null) {
            actionMode.addOrRemove(item);
        } else {
            mActivity.showItem(item, false, false);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Returning true consumes the long press, so onItemClick does not fire for it as well.
        Task item = (Task) adapterView.getItemAtPosition(position);
        if (actionMode != null) {
            actionMode.addOrRemove(item);
        } else {
            startActionMode(new TaskCallback(mActivity, actionModeListener, item));
        }
        return true;
    }

    /**
     * The rebind lets bindView mark the selected rows as activated.
     */
    private void startActionMode(TaskCallback actionMode) {
        this.actionMode = actionMode;
        mActivity.startActionMode(actionMode);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * onChange rebinds the rows after the selection changes. onDestroy drops the callback so taps
     * open items again.
     */
    private final BaseCallback.Listener actionModeListener = new BaseCallback.Listener() {
        @Override
        public void onChange() { mAdapter.notifyDataSetChanged(); }

        @Override
        public void onDestroy() {
            actionMode = null;
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onClick(View v) {
        UiUtil.createTask(getActivity(), mActivity.getSelectedTimetableId(), mType);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // The row is found from the checkbox view's position in the list, and a copy of its task
        // with the new done flag is stored.
        int position = mListView.getPositionForView(compoundButton);
        Task task = ((Task) mAdapter.getItem(position)).withDone(checked);
        TimetableProviderCUD.updateTask(mActivity, task);

        int textResId;
        // The message wording follows mType, while the checked state picks done or undone.
        if (mType == 0) {
            textResId = checked ? R.string.task_marked_done : R.string.task_marked_undone;
        } else {
            textResId = checked ? R.string.exam_marked_done : R.string.exam_marked_undone;
        }

        mActivity.showUndoBar(getString(textResId), task, 999);
    }

    /**
     * Restarts only while attached to an activity. onCreateLoader reads the new query only when
     * mSearch is true.
     */
    public void onSearchQueryChanged(String query) {
        mQuery = query;
        if (getActivity() != null) {
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<ObjectCursor<Task>> onCreateLoader(int id, Bundle args) {
        if (mSearch) {
            return TimetableProviderQueries.getSearchTasksCursorLoader(mActivity, mQuery, mActivity.getSelectedTimetableId());
        } else {
            // Non-search lists load by mType for the timetable the activity currently has
            // selected.
            return TimetableProviderQueries.getTasksCursorLoader(mActivity, mType, mType, mActivity.getSelectedTimetableId());
        }
    }

    @Override
    public void onLoadFinished(Loader<ObjectCursor<Task>> loader, ObjectCursor<Task> data) {
        // The adapter rebinds its rows from the new cursor.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<ObjectCursor<Task>> loader) {
        // Dropping the cursor keeps the adapter from holding one the loader is releasing.
        mAdapter.swapCursor(null);
    }

    /**
     * Gives BaseCallback the task menu and its edit and delete ids, and routes those actions to
     * UiUtil. It is built for one long-pressed task or for a restored list.
     */
    private static final class TaskCallback extends BaseCallback<Task> {
        private final Activity activity;

        TaskCallback(Activity activity, BaseCallback.Listener listener, Task task) {
            super(listener, task);
            this.activity = activity;
        }

        TaskCallback(Activity activity, BaseCallback.Listener listener, List<Task> tasks) {
            super(listener, tasks);
            this.activity = activity;
        }

        @Override
        int menu() {
            return R.menu.taskdetailfragment;
        }

        @Override
        int editId() {
            return R.id.task_detail_edit;
        }

        @Override
        int deleteId() {
            return R.id.task_detail_delete;
        }

        @Override
        void edit(Task item) {
            UiUtil.editTask(activity, item);
        }

        @Override
        void delete(List<Task> items) {
            UiUtil.deleteTask(activity, items);
        }
    }

    private class TasksListAdapter extends CursorAdapter implements StickyListHeadersAdapter {
        /**
         * Midnight of the day the adapter was built, on the calendar from TimeUtil.getUTCCalendar.
         * It is computed once, so the header grouping keeps that day until the adapter is built
         * again.
         */
        private final long mToday;
        final int mTouchAddition;

        TasksListAdapter(Activity context) {
            super(context, null, 0);
            // 20dp converted to pixels and rounded. For example, density 2.625 gives 52.5 + 0.5 =
            // 53 px.
            mTouchAddition = (int) ((context.getResources().getDisplayMetrics().density * 20) + 0.5f);
            Calendar calendar = TimeUtil.getUTCCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            mToday = calendar.getTimeInMillis();
        }

        @Override
        public Object getItem(int position) {
            // CursorAdapter.getItem moves the cursor to the position; this returns that row's Task
            // model.
            return ((ObjectCursor<Task>) super.getItem(position)).getModel();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.tasklistfragment_item, parent, false);

            // The holder is stored in the tag so that bindView can skip the findViewById lookups
            // on recycled rows.
            TasksViewHolder holder = new TasksViewHolder();
            holder.colorImage = view.findViewById(R.id.task_item_icon);
            holder.nameText = view.findViewById(R.id.task_item_name);
            holder.subjText = view.findViewById(R.id.task_item_subject);
            holder.checkBox = view.findViewById(R.id.task_item_check);
            view.setTag(holder);

            // Widens the checkbox's touch area: mTouchAddition px further left, from the row's top
            // to its right and bottom edges. It is posted so that the row has been laid out.
            view.post(() -> {
                Rect r = new Rect();
                holder.checkBox.getHitRect(r);
                r.set(r.left - mTouchAddition,
                        0,
                        view.getWidth(),
                        view.getHeight());
                view.setTouchDelegate(new TouchDelegate(r, holder.checkBox));
            });
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            Task task = ((ObjectCursor<Task>) c).getModel();

            Item selectedObject = mActivity.getSelectedObject();
            // A row is activated when it is the Task currently shown in detail (same id) or when
            // it is selected in the action mode.
            boolean isDetail = selectedObject instanceof Task &&
                    selectedObject.getId().equals(task.getId());
            view.setActivated(isDetail || (actionMode != null && actionMode.isSelected(task)));

            // Done tasks are dimmed to 60%, the same alpha as the done header.
            float alpha = task.getDone() ? 0.6f : 1f;
            view.setAlpha(alpha);

            TasksViewHolder holder = (TasksViewHolder) view.getTag();
            holder.colorImage.setImageTintList(ColorStateList.valueOf(task.getColor()));

            // The second line shows the subject unless the preference holds another value, in
            // which case it shows the custom type.
            String thirdInfo = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("taskthirdinfo", "subject");
            CharSequence nameText = task.getName();
            CharSequence subjText = thirdInfo.equals("subject") ?
                    task.getSubject() : task.getCustomType();
            // Only the first case-insensitive match is coloured. For example, query "Ma" on "Math
            // homework" lowercases to "ma", found at index 0, which colours characters 0 to 2 in
            // the accent color.
            if (!TextUtils.isEmpty(mQuery)) {
                int length = mQuery.length();
                if (length > 0) {
                    String query = mQuery.toLowerCase(Locale.US);
                    int highlightColor = ContextCompat.getColor(mActivity, R.color.accent);

                    int index = nameText.toString().toLowerCase(Locale.US).indexOf(query);
                    if (index > -1) {
                        SpannableString highlighted = new SpannableString(nameText);
                        highlighted.setSpan(new ForegroundColorSpan(highlightColor),
                                index,
                                index + length,
                                0);
                        nameText = highlighted;
                    }

                    // The second line is highlighted only when it shows the subject, not the
                    // custom type.
                    index = subjText.toString().toLowerCase(Locale.US).indexOf(query);
                    if (index > -1 && thirdInfo.equals("subject")) {
                        SpannableString highlighted = new SpannableString(subjText);
                        highlighted.setSpan(new ForegroundColorSpan(highlightColor),
                                index,
                                index + length,
                                0);
                        subjText = highlighted;
                    }
                }
            }
            // An empty name or second line hides its view instead of leaving a blank line.
            if (!TextUtils.isEmpty(nameText)) {
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(nameText);
            } else {
                holder.nameText.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(subjText)) {
                holder.subjText.setVisibility(View.VISIBLE);
                holder.subjText.setText(subjText);
            } else {
                holder.subjText.setVisibility(View.GONE);
            }
            // The listener is removed while setting the state, so binding a recycled row does not
            // fire onCheckedChanged and write the task again.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(task.getDone());
            holder.checkBox.setOnCheckedChangeListener(TasksListFragment.this);
        }

        /**
         * A recycled header view is rebound; a new one is inflated only when none is given.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = newHeaderView(parent);
            }
            bindHeaderView(convertView, position);
            return convertView;
        }

        public View newHeaderView(ViewGroup parent) {
            final HeaderViewHolder holder = new HeaderViewHolder();
            View view = mInflater.inflate(R.layout.tasklistfragment_header, parent, false);

            holder.text = view.findViewById(R.id.task_header_text);
            view.setTag(holder);
            return view;
        }

        /**
         * Maps the header id to a label: -2 for done, -1 for past dates (the yesterday string),
         * mToday for today, otherwise the number of days ahead.
         */
        public void bindHeaderView(View view, int position) {
            long headerId = getHeaderId(position);
            HeaderViewHolder holder = (HeaderViewHolder) view.getTag();

            float alpha = headerId == -2L ?
                    0.6f : 1f;
            view.setAlpha(alpha);

            String str;
            if (headerId == -2L) {
                holder.text.setText(R.string.main_done);
            } else if (headerId == -1L) {
                holder.text.setText(R.string.tasks_yesterday);
            } else if (headerId == mToday) {
                holder.text.setText(R.string.tasks_today);
            } else {
                // Integer division of the gap from today. For example, a date 3 days after mToday
                // gives 259200000 / 86400000 = 3, which selects the weekday text with the count. 1
                // selects tomorrow, and 7 or more selects the full date.
                long days = (headerId - mToday) / DateUtils.DAY_IN_MILLIS;
                if (days == 1) {
                    holder.text.setText(R.string.tasks_tomorrow);
                } else if (days < 7) {
                    Calendar calendar = TimeUtil.getUTCCalendar();
                    calendar.setTimeInMillis(headerId);
                    String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    str = String.format(getString(R.string.tasks_days), days, dayName);
                    holder.text.setText(str);
                } else {
                    DateFormat df = android.text.format.DateFormat.getDateFormat(mActivity);
                    // The formatter uses UTC like the header timestamps, so the printed date is
                    // not shifted by the local time zone.
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Calendar calendar = TimeUtil.getUTCCalendar();
                    calendar.setTimeInMillis(headerId);
                    String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    Date date = calendar.getTime();
                    str = String.format(getString(R.string.tasks_date), dayName, df.format(date));
                    holder.text.setText(str);
                }
            }
        }

        /**
         * Done tasks share -2 whatever their date, and undone tasks dated before mToday share -1.
         * Other tasks use their raw date, so equal dates share a header. Consecutive rows with
         * equal ids sit under one header, so the loader's ordering decides the grouping.
         */
        @Override
        public long getHeaderId(int position) {
            Task task = (Task) getItem(position);
            long date = task.getDate();
            if (task.getDone()) {
                return -2L;
            } else if (date < mToday) {
                return -1L;
            } else {
                return date;
            }
        }
    }

    /**
     * Filled in newView and read back from the row's tag in bindView.
     */
    private static class TasksViewHolder {
        ImageView colorImage;
        TextView nameText;
        TextView subjText;
        CheckBox checkBox;
    }

    /**
     * Filled in newHeaderView and read back in bindHeaderView.
     */
    class HeaderViewHolder {
        TextView text;
    }
}
