/*
 * Shows a timetable's holidays as a list, with two term boundary dates stored as special Holiday
 * records: the term start (start 0) above the list and the term end (end Long.MAX_VALUE) below it.
 * Three loaders feed the screen: id 0 fills the adapter, id 1 the term start and id 2 the term
 * end. Tapping a row edits it, unless a long-press has started a multi-select action mode, whose
 * selection is kept in the saved state bundle across recreation. Term dates are chosen in a date
 * dialog and written on a background thread; a boundary is also moved when the new date would
 * cross the other one.
 */
package com.dorderex.timetable.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Item;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.BaseCallback.Listener;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.utils.TimeUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

public class HolidayListFragment extends ListFragment implements OnClickListener,
                                                                 OnItemLongClickListener,
                                                                 LoaderCallbacks<ObjectCursor<Holiday>>,
                                                                 TimetableContentFragment {
    /**
     * Cast in onCreate, so the host must be a MainActivity; it supplies the selected timetable id
     * and the selected object.
     */
    private MainActivity mActivity;
    /**
     * Kept so the adapter's newView can inflate rows without a parent inflater.
     */
    private LayoutInflater mInflater;
    private HolidayListAdapter mAdapter;

    private TextView mHeader;
    private TextView mFooter;

    /**
     * Term boundary records from loaders 1 and 2, or defaults built in onClick before the first
     * save; null when none exists and no default has been built yet.
     */
    private Holiday mTermStart;
    private Holiday mTermEnd;

    /**
     * Lets the action mode redraw the list when its selection changes, so each row's activated
     * state stays current.
     */
    private final Listener actionModeListener = new Listener() {
        @Override public void onChange() {
            mAdapter.notifyDataSetChanged();
        }

        @Override public void onDestroy() {
            // Cleared first so later clicks open the editor again and bindView stops checking the
            // finished selection.
            actionMode = null;
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Non-null only while multi-select is active; click handling and bindView branch on it.
     */
    private HolidayCallback actionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        mInflater = mActivity.getLayoutInflater();
        mAdapter = new HolidayListAdapter(mActivity);

        // Without this the fragment's menu, which holds the new-holiday item, would not be shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.holidaylistfragment, container, false);

        v.findViewById(R.id.holiday_term_start_bg).setOnClickListener(this);
        v.findViewById(R.id.holiday_term_end_bg).setOnClickListener(this);

        mHeader = v.findViewById(R.id.holiday_term_start_date);
        mFooter = v.findViewById(R.id.holiday_term_end_date);

        // The empty view stands in for the list when the adapter has no rows; its button also
        // falls through to the else branch of onClick.
        ListView lv = v.findViewById(android.R.id.list);
        lv.setOnItemLongClickListener(this);
        lv.setEmptyView(v.findViewById(android.R.id.empty));
        v.findViewById(R.id.holiday_empty_button).setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListAdapter(mAdapter);

        // A saved selection means an action mode was open when the state was saved, so it is
        // started again with the same holidays.
        if (savedInstanceState != null) {
            List<Holiday> selected = UiUtil.getSelectedHolidays(savedInstanceState);
            if (selected != null) {
                startActionMode(new HolidayCallback(mActivity, actionModeListener, selected));
            }
        }

        // Each id is matched to a query in onCreateLoader and to a target in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (actionMode != null) {
            UiUtil.putSelectedHolidays(outState, actionMode.selected());
        }
    }

    /**
     * Loaders that have not been created yet are skipped, because getLoader returns null before
     * initLoader.
     */
    @Override public void restartLoader() {
        if (LoaderManager.getInstance(this).getLoader(0) != null) {
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
        if (LoaderManager.getInstance(this).getLoader(1) != null) {
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        }
        if (LoaderManager.getInstance(this).getLoader(2) != null) {
            LoaderManager.getInstance(this).restartLoader(2, null, this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_holiday, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_newholiday) {
            createNewHoliday();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // With no term start yet, a default is built before the dialog opens: start 0 and end at
        // 23:59:59.999 UTC today. Its id is null, so save creates it rather than updating it.
        if (v.getId() == R.id.holiday_term_start_bg) {
            if (mTermStart == null) {
                Calendar c = TimeUtil.getUTCCalendar();

                c.set(HOUR_OF_DAY, 23);
                c.set(MINUTE, 59);
                c.set(SECOND, 59);
                c.set(MILLISECOND, 999);

                mTermStart = new Holiday(0L, null, mActivity.getSelectedTimetableId(),
                                         getString(R.string.holiday_header), 0L, c.getTimeInMillis());
            }
            dateDialog(true);
        } else if (v.getId() == R.id.holiday_term_end_bg) {
            if (mTermEnd == null) {
                Calendar c = TimeUtil.getUTCCalendar();
                // The default term end starts six months after the day after the term start. For
                // example, a term start ending 31 Aug 23:59:59.999 gives 1 Sep 00:00 after adding
                // 1 ms, and then 1 Mar; the time fields are cleared afterwards anyway.
                if (mTermStart != null) {
                    c.setTimeInMillis(mTermStart.getEnd() + 1);
                    c.add(MONTH, 6);
                }

                c.set(HOUR_OF_DAY, 0);
                c.set(MINUTE, 0);
                c.set(SECOND, 0);
                c.set(MILLISECOND, 0);

                long end = c.getTimeInMillis();

                mTermEnd = new Holiday(0L, null, mActivity.getSelectedTimetableId(),
                                       getString(R.string.holiday_footer), end, Long.MAX_VALUE);
            }
            dateDialog(false);
        } else {
            createNewHoliday();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Holiday holiday = (Holiday) mAdapter.getItem(position);
        if (actionMode != null) {
            actionMode.addOrRemove(holiday);
        } else {
            UiUtil.editHoliday(mActivity, holiday);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Holiday holiday = (Holiday) mAdapter.getItem(position);
        // During multi-select a long-press toggles the row just as a tap does. Returning true
        // consumes the event so it is not also handled as a plain click.
        if (actionMode != null) {
            actionMode.addOrRemove(holiday);
        } else {
            startActionMode(new HolidayCallback(mActivity, actionModeListener, holiday));
        }
        return true;
    }

    private void startActionMode(HolidayCallback callback) {
        // Assigned before the redraw so bindView sees the new selection when rows are rebound.
        actionMode = callback;

        mActivity.startActionMode(actionMode);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<ObjectCursor<Holiday>> onCreateLoader(int id, Bundle args) {
        // Loader 0 lists the holidays of the selected timetable. Loaders 1 and 2 each query a
        // single boundary record, and only the first row is used.
        if (id == 0)
            return TimetableProviderQueries.getHolidaysCursorLoader(mActivity, true,
                                                                    mActivity.getSelectedTimetableId());
        else if (id == 1)
            return TimetableProviderQueries.getTermStartCursorLoader(mActivity,
                                                                     mActivity.getSelectedTimetableId());
        else if (id == 2)
            return TimetableProviderQueries.getTermEndCursorLoader(mActivity,
                                                                   mActivity.getSelectedTimetableId());
        return null;
    }

    @Override
    public void onLoadFinished(Loader<ObjectCursor<Holiday>> loader,
                               ObjectCursor<Holiday> data) {
        switch (loader.getId()) {
            case 0:
                mAdapter.swapCursor(data);
                break;

            case 1:
                // An empty cursor makes moveToFirst false, so the boundary becomes null and "-" is
                // shown.
                mTermStart = data.moveToFirst() ? data.getModel() : null;
                if (mTermStart != null) {
                    final DateFormat format = android.text.format.DateFormat.getDateFormat(getActivity());
                    // The formatter is fixed to UTC so the day shown does not shift with the
                    // device's time zone.
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    mHeader.setText(format.format(mTermStart.getDisplayableEnd()));
                } else {
                    mHeader.setText("-");
                }
                break;

            case 2:
                mTermEnd = data.moveToFirst() ? data.getModel() : null;
                if (mTermEnd != null) {
                    final DateFormat format = android.text.format.DateFormat.getDateFormat(getActivity());
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    mFooter.setText(format.format(mTermEnd.getDisplayableStart()));
                } else {
                    mFooter.setText("-");
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<ObjectCursor<Holiday>> loader) {
        switch (loader.getId()) {
            case 0:
                // Dropping the cursor stops the adapter from holding one the loader is about to
                // close.
                mAdapter.swapCursor(null);
                break;

            case 1:
                mTermStart = null;
                mHeader.setText("-");
                break;

            case 2:
                mTermEnd = null;
                mFooter.setText("-");
                break;
        }
    }


    /**
     * Opens the editor on an unsaved holiday covering seven whole UTC days from today. For
     * example, on 3 May it runs from 3 May 00:00 to 9 May 23:59:59.999.
     */
    private void createNewHoliday() {
        final Calendar now = TimeUtil.getUTCCalendar();

        now.set(HOUR_OF_DAY, 0);
        now.set(MINUTE, 0);
        now.set(SECOND, 0);
        now.set(MILLISECOND, 0);
        final long start = now.getTimeInMillis();
        now.add(DAY_OF_YEAR, 6);
        now.set(HOUR_OF_DAY, 23);
        now.set(MINUTE, 59);
        now.set(SECOND, 59);
        now.set(MILLISECOND, 999);
        final long end = now.getTimeInMillis();

        final Holiday holiday = new Holiday(0L, null, mActivity.getSelectedTimetableId(), "", start, end);
        UiUtil.editHoliday(mActivity, holiday);
    }

    /**
     * Precondition: the boundary being edited is non-null, which onClick ensures by building a
     * default first; the other boundary may be null. The listener captures the boundaries as they
     * were when the dialog opened and reuses the one Calendar.
     */
    private void dateDialog(final boolean isTermStart) {
        final Holiday termStart = mTermStart;
        final Holiday termEnd = mTermEnd;

        final Calendar date = TimeUtil.getUTCCalendar();
        // The picker opens on the displayed day of the boundary being edited.
        date.setTimeInMillis(isTermStart ? termStart.getDisplayableEnd()
                                          : termEnd.getDisplayableStart());

        new DatePickerDialog(getActivity(), (picker, year, month, dayOfMonth) -> {
            if (isTermStart) {
                // get end of day for new termStart date
                date.set(year, month, dayOfMonth, 23, 59, 59);
                date.set(MILLISECOND, 999);
                // set displayable date one day earlier
                date.add(DATE, -1);
                final long end = date.getTimeInMillis();

                // Row id, id, timetable and name are copied, so the existing record is updated, or
                // created if the id is null.
                final Holiday newTermStart = new Holiday(termStart.getRowId(), termStart.getId(),
                                                         termStart.getTimetableId(),
                                                         termStart.getName(), 0L, end);
                save(newTermStart);

                if (termEnd != null) {
                    // Example: picking 10 Mar stores an end of 9 Mar 23:59:59.999. If the term end
                    // starts on 5 Mar 00:00, it is moved to 16 Mar 00:00, which is the picked day
                    // plus six days.
                    if (newTermStart.getEnd() > termEnd.getStart()) {
                        // get start of day for new termEnd date
                        date.set(year, month, dayOfMonth, 0, 0, 0);
                        date.set(MILLISECOND, 0);
                        // set displayable date six days later
                        date.add(DATE, 6);
                        final long start = date.getTimeInMillis();

                        final Holiday newTermEnd = new Holiday(termEnd.getRowId(), termEnd.getId(),
                                                               termEnd.getTimetableId(),
                                                               termEnd.getName(), start, Long.MAX_VALUE);
                        save(newTermEnd);
                    }
                }

            } else {
                // get start of day for new termEnd date
                date.set(year, month, dayOfMonth, 0, 0, 0);
                date.set(MILLISECOND, 0);
                // set displayable date one day later
                date.add(DATE, 1);
                final long start = date.getTimeInMillis();

                final Holiday newTermEnd = new Holiday(termEnd.getRowId(), termEnd.getId(),
                                                       termEnd.getTimetableId(),
                                                       termEnd.getName(), start, Long.MAX_VALUE);
                save(newTermEnd);

                if (termStart != null) {
                    // If the new term end starts before the term start ends, the term start end is
                    // moved to 23:59:59.999 on the picked day six months earlier. For example,
                    // picking 1 Jul gives 1 Jan.
                    if (newTermEnd.getStart() < termStart.getEnd()) {
                        // get end of day for new termStart date
                        date.set(year, month, dayOfMonth, 23, 59, 59);
                        date.set(MILLISECOND, 999);
                        // set displayable date six months earlier
                        date.add(MONTH, -6);
                        final long end = date.getTimeInMillis();

                        final Holiday newTermStart = new Holiday(termStart.getRowId(), termStart.getId(),
                                                                 termStart.getTimetableId(),
                                                                 termStart.getName(), 0L, end);
                        save(newTermStart);
                    }
                }
            }
        }, date.get(YEAR), date.get(MONTH), date.get(DATE)).show();
    }

    /**
     * Runs the provider write on a new thread so it never blocks the UI thread. A null id means a
     * record that has not been stored yet, so it is created; otherwise it is updated.
     */
    private void save(final Holiday holiday) {
        new Thread(() -> {
            if (holiday.getId() == null) {
                TimetableProviderCUD.createHoliday(mActivity, holiday);
            } else {
                TimetableProviderCUD.updateHoliday(mActivity, holiday);
            }
        }).start();
    }

    @Override public int getNavigationItem() {
        return 5;
    }

    /**
     * Built with a null cursor and flags 0, so rows appear only when loader 0 hands over a cursor
     * through swapCursor.
     */
    private class HolidayListAdapter extends CursorAdapter {
        public HolidayListAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public Object getItem(int position) {
            // super.getItem moves the cursor to the position and returns it, and the model is read
            // from that row.
            return ((ObjectCursor<?>) super.getItem(position)).getModel();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.holidaylistfragment_item, parent, false);
            // The holder caches the two text views so bindView does not repeat findViewById for
            // every row.
            HolidayViewHolder vh = new HolidayViewHolder();

            vh.nameText = v.findViewById(R.id.holiday_item_name);
            vh.dateText = v.findViewById(R.id.holiday_item_dates);

            v.setTag(vh);

            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            Holiday item = ((ObjectCursor<Holiday>) cursor).getModel();
            Item selected = mActivity.getSelectedObject();
            // A row is activated when the activity's selected object is a Holiday with the same id,
            // or when the action mode holds this holiday.
            v.setActivated((selected != null && selected instanceof Holiday && selected.getId().equals(item.getId()))
                           || (actionMode != null && actionMode.isSelected(item)));

            // A new UTC formatter is made for each row, in the same way as for the term dates.
            final DateFormat format = android.text.format.DateFormat.getDateFormat(getActivity());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            final String dateText = TimeUtil.formatHoliday(mActivity, format, item);

            HolidayViewHolder vh = (HolidayViewHolder) v.getTag();

            vh.nameText.setText(item.getName());
            vh.dateText.setText(dateText);
        }
    }

    private static class HolidayViewHolder {
        public TextView nameText;
        public TextView dateText;
    }

    /**
     * Supplies the menu and action ids that BaseCallback needs, and hands edit and delete to
     * UiUtil. The single-holiday constructor serves a long-press, and the list constructor serves
     * a selection restored from saved state.
     */
    private static final class HolidayCallback extends BaseCallback<Holiday> {
        private final Activity activity;

        HolidayCallback(Activity activity, Listener listener, Holiday holiday) {
            super(listener, holiday);
            this.activity = activity;
        }

        HolidayCallback(Activity activity, Listener listener, List<Holiday> holidays) {
            super(listener, holidays);
            this.activity = activity;
        }

        @Override int menu() {
            return R.menu.holidaydetailfragment;
        }

        @Override int editId() {
            return R.id.holidaydetail_edit;
        }

        @Override int deleteId() {
            return R.id.holidaydetail_delete;
        }

        @Override void edit(Holiday holiday) {
            UiUtil.editHoliday(activity, holiday);
        }

        @Override void delete(List<Holiday> holidays) {
            UiUtil.deleteHoliday(activity, holidays);
        }
    }
}
