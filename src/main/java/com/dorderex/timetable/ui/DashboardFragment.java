/*
 * Shows the app's dashboard as a list of cards that the user can swipe away. Three loaders fill
 * the fields the cards need: today's lesson state, tasks and exams due soon, and holidays starting
 * within 14 days. Each loader callback stores its result and calls the adapter's
 * notifyDataSetChanged, which rebuilds the ordered list of card ids from those fields. getView
 * then inflates and binds one layout per id. Shared preferences hold which intro card was
 * dismissed and the task and exam look-ahead days, so onCreate must run before the loaders start.
 * A countdown on the current-lesson card reloads the lesson loader when the lesson ends.
 */
package com.dorderex.timetable.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Subject;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.data.model.Timetable;
import com.dorderex.timetable.modules.legacy.ui.R;
import com.dorderex.timetable.ui.util.UiUtil;
import com.dorderex.timetable.ui.widget.SwipeDismissListViewTouchListener;
import com.dorderex.timetable.utils.PermissionUtil;
import com.dorderex.timetable.utils.TimeUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dashboard page of MainActivity; getNavigationItem reports 0 for it, and restartLoader reloads
 * all three data sources.
 */
public class DashboardFragment extends Fragment implements TimetableContentFragment {

    private AbsListView mListView;
    private CardAdapter mListAdapter;

    /**
     * One countdown shared by the whole fragment; each bind of the current-lesson card cancels and
     * replaces it, and onDestroy cancels it.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Host activity, cast in onCreate; the adapter, loaders and click handlers all call into it.
     */
    MainActivity mActivity;
    /**
     * Week and day from the lesson loader's result, null until its first load; the new-lesson
     * buttons use them to prefill the lesson when both are set.
     */
    Integer todayWeek;
    Integer todayDay;
    /**
     * Lesson-loader results; each non-null one adds its card to the list, and a null one removes
     * it.
     */
    private Lesson mCurrentLesson;
    private Lesson mNextLesson;
    private Holiday mHoliday;
    private SubjectsCard mSubjectsCard;

    /**
     * Filled by the holiday loader; null when no holiday starts in the next 14 days.
     */
    private Holiday mUpcomingHoliday;
    /**
     * Counters written together at the end of the task loader's callback and read only by
     * bindUpcomingCard.
     */
    private int mUpcomingOverdueTasks;
    private int mUpcomingTasks;
    private int mUpcomingTodayTasks;
    private int mUpcomingTomorrowTasks;
    private int mUpcomingExams;

    private SharedPreferences mSharedPreferences;
    /**
     * Adds the sign-in card when true; the swipe handler sets it back to false.
     */
    private boolean mShowSigninCard;
    /**
     * Picks the intro card: -1 (no stored value) gives the welcome card, any other value below
     * 150000 gives the changelog card, and 150000 or more gives the new card.
     */
    private int mVersionForCard;

    /**
     * Both formats print in UTC, set in onCreate, so the wall-clock fields set on
     * TimeUtil.getUTCCalendar calendars print without a time-zone shift.
     */
    private DateFormat mDateFormat;
    private DateFormat mTimeFormat;
    /**
     * Accent colour and pixel size used by flattenDrawable to tint card icons into square bitmaps.
     */
    private int mHighlightColor;
    private int mIconSize;
    /**
     * Days ahead to count tasks and exams, read from preferences once in onCreate.
     */
    private int mTasksGap;
    private int mExamsGap;


    /**
     * LifeCycle Events
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything set here is read later by the loaders and the adapter, so this must run
        // before onActivityCreated.
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity)getActivity();

        mDateFormat = android.text.format.DateFormat.getDateFormat(mActivity);
        // UTC is used here and in mTimeFormat so that the formats match the UTC calendars built by
        // TimeUtil.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(mActivity);
        mTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mHighlightColor = ContextCompat.getColor(mActivity, R.color.accent);
        mIconSize = getResources().getDimensionPixelSize(R.dimen.item_height);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The gaps are stored as strings; Integer.parseInt throws NumberFormatException if a
        // stored value is not a whole number. The defaults are 1 day for tasks and 7 for exams.
        mTasksGap = Integer.parseInt(mSharedPreferences.getString("notification_tasksgap2", "1"));
        mExamsGap = Integer.parseInt(mSharedPreferences.getString("notification_examsgap", "7"));
    }

    /**
     * Inflates the list layout without attaching it to the container; the fragment manager adds
     * the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dashboardfragment, null);
        mListView = v.findViewById(R.id.dashboard_list);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read here before the adapter is built, because the adapter's constructor already chooses
        // the intro card from this value.
        mVersionForCard = mSharedPreferences.getInt("version_for_card_display", -1);

        mListAdapter = new CardAdapter();
        mListView.setAdapter(mListAdapter);
        // The swipe listener reports dismissed positions highest first. Each position is mapped to
        // its card id, because ids, not positions, say which card it was. The card list is then
        // rebuilt once for all of them.
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                mListView, (listView, reverseSortedPositions) -> {
            for (int position : reverseSortedPositions) {
                long id = mListAdapter.getItemId(position);
                if (id == 0 || id == 1) { // Welcome or changelog card
                    // Saving 150000 swaps the dismissed welcome or changelog card for the new card
                    // on the next rebuild. commit writes synchronously, so the choice survives a
                    // restart at once.
                    mVersionForCard = 150000;
                    mSharedPreferences.edit().putInt(
                            "version_for_card_display", 150000
                    ).commit();
                }
                if (id == 3) { // Signin card
                    mShowSigninCard = false;
                    mSharedPreferences.edit()
                            .putBoolean("welcome_signin_displayed", false)
                            .commit();
                }
            }
            mListAdapter.notifyDataSetChanged();
        });
        // The same listener handles touches and, through its scroll listener, stops swipes from
        // starting while the list scrolls.
        mListView.setOnTouchListener(touchListener);
        mListView.setOnScrollListener(touchListener.makeScrollListener());

        // Loader ids 0, 4 and 5 must match the ids the callbacks check; taskCallbacks and
        // holidayCallbacks return null for any other id.
        LoaderManager.getInstance(this).initLoader(0, null, dashboardCallbacks);
        LoaderManager.getInstance(this).initLoader(4, null, taskCallbacks);
        LoaderManager.getInstance(this).initLoader(5, null, holidayCallbacks);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from restarting the lesson loader after the fragment is gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    public void restartLoader() {
        // Returns without work until onCreate has set the preferences, since the loader callbacks
        // depend on fields set there.
        if (mSharedPreferences == null) {
            return;
        }
        LoaderManager.getInstance(this).restartLoader(0, null, dashboardCallbacks);
        LoaderManager.getInstance(this).restartLoader(4, null, taskCallbacks);
        LoaderManager.getInstance(this).restartLoader(5, null, holidayCallbacks);
    }


    /**
     * @see TimetableContentFragment#getNavigationItem()
     */

    @Override
    public int getNavigationItem() {
        // 0 is the navigation position that stands for this dashboard.
        return 0;
    }


    /**
     * Callbacks
     */

    private final LoaderManager.LoaderCallbacks<Object[]> dashboardCallbacks
            = new LoaderManager.LoaderCallbacks<Object[]>() {
        @Override
        public Loader<Object[]> onCreateLoader(int id, Bundle args) {
            // The loader is tied to the timetable selected when it is created; restartLoader
            // builds a new one after the selection changes.
            return new DashboardLessonCursorLoader(
                    mActivity, mActivity.getSelectedTimetableId());
        }

        @Override
        public void onLoadFinished(Loader<Object[]> loader, Object[] result) {
            // The result is a six-slot array read by position: week, day, holiday, current lesson,
            // next lesson, subjects card. A change in slot order or type in the loader makes these
            // casts throw ClassCastException.
            todayWeek = (Integer) result[0];
            todayDay = (Integer) result[1];
            mHoliday = (Holiday) result[2];
            mCurrentLesson = (Lesson) result[3];
            mNextLesson = (Lesson) result[4];
            mSubjectsCard = (SubjectsCard) result[5];

            mListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Object[]> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<ObjectCursor<Task>> taskCallbacks
            = new LoaderManager.LoaderCallbacks<ObjectCursor<Task>>() {
        @Override
        public Loader<ObjectCursor<Task>> onCreateLoader(int id, Bundle args) {
            // Only id 4 builds a loader. The query range runs from 0 to midnight (UTC) after the
            // larger of the two gaps, so one load covers both the task and the exam windows.
            switch (id) {
                case 4:
                    Calendar calendar = TimeUtil.getUTCCalendar();
                    // Example: with the default gaps 1 and 7, the calendar moves 7 days ahead and
                    // is then cut back to 00:00:00.000 of that day.
                    calendar.add(Calendar.DAY_OF_YEAR, Math.max(mTasksGap, mExamsGap));
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    return TimetableProviderQueries.getTasksUntilDateCursorLoader(
                            mActivity, 0L, calendar.getTimeInMillis(), false, mActivity.getSelectedTimetableId());
                default:
                    return null;
            }
        }

        @Override
        public synchronized void onLoadFinished(Loader<ObjectCursor<Task>> loader,
                                                ObjectCursor<Task> c) {
            // Ignores loaders with any other id, although only id 4 is created for these
            // callbacks.
            if (loader.getId() != 4) {
                return;
            }

            // Builds three limits exactly one day apart from the calendar that
            // TimeUtil.getUTCCalendar returns. A task goes into the first bucket whose limit it
            // does not pass; tasks later than the third limit fall in none of them.
            Calendar calendar = TimeUtil.getUTCCalendar();
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            long yesterday = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            long today = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            long tomorrow = calendar.getTimeInMillis();

            // The two cut-offs count from the current instant. Example: with mTasksGap 1, any task
            // due within the next 24 hours, or earlier, counts toward tasksAll.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.DAY_OF_YEAR, mTasksGap);
            long tasksCutoff = calendar.getTimeInMillis();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.DAY_OF_YEAR, mExamsGap);
            long examsCutoff = calendar.getTimeInMillis();

            int tasksOverdue = 0;
            int tasksToday = 0;
            int tasksTomorrow = 0;
            int tasksAll = 0;
            int examsAll = 0;

            // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
            // and every counter stays 0.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Task task = c.getModel();
                int type = task.getType();
                long millis = task.getDate();

                // Type 0 counts as a task; any other type is counted only as an exam against the
                // exam cut-off.
                if (type == 0) {
                    if (millis <= tasksCutoff) {
                        tasksAll++;
                    }
                    if (millis <= yesterday) {
                        tasksOverdue++;
                    } else if (millis <= today) {
                        tasksToday++;
                    } else if (millis <= tomorrow) {
                        tasksTomorrow++;
                    }
                } else {
                    if (millis <= examsCutoff) {
                        examsAll++;
                    }
                }

                c.moveToNext();
            }

            // The fields are updated only after the whole cursor is read, so the adapter never
            // sees partial counts.
            mUpcomingOverdueTasks = tasksOverdue;
            mUpcomingTodayTasks = tasksToday;
            mUpcomingTomorrowTasks = tasksTomorrow;
            mUpcomingTasks = tasksAll;
            mUpcomingExams = examsAll;
            mListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<ObjectCursor<Task>> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<ObjectCursor<Holiday>> holidayCallbacks
            = new LoaderManager.LoaderCallbacks<ObjectCursor<Holiday>>() {

        @Override
        public Loader<ObjectCursor<Holiday>> onCreateLoader(int id, Bundle args) {
            if (id == 5) {
                // The window starts at the calendar TimeUtil.getUTCCalendar returns and ends
                // exactly 14 days later.
                Calendar calendar = TimeUtil.getUTCCalendar();
                long start = calendar.getTimeInMillis();
                calendar.add(Calendar.DAY_OF_YEAR, 14);
                long end = calendar.getTimeInMillis();

                return TimetableProviderQueries.getHolidaysStartingInRangeCursorLoader(
                        mActivity, start, end, mActivity.getSelectedTimetableId());
            } else {
                return null;
            }
        }

        @Override
        public synchronized void onLoadFinished(Loader<ObjectCursor<Holiday>> loader,
                                                ObjectCursor<Holiday> c) {
            if (loader.getId() != 5) {
                return;
            }

            // Cleared first, so a reload that finds no holiday removes the previous one from the
            // upcoming card.
            mUpcomingHoliday = null;
            // Only the first row is used; the query's sort order decides which holiday that is.
            if (c.moveToFirst()) {
                mUpcomingHoliday = c.getModel();
            }

            mListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<ObjectCursor<Holiday>> loader) {
        }
    };

    /**
     * Data for the subjects card, built by the lesson loader: the day it applies to, its subjects
     * in display order, the start and end times passed to TimeUtil.getTimeString, and a place.
     * place must be non-null because bindSubjectCard calls isEmpty on it.
     */
    public static class SubjectsCard {
        public Calendar calendar;
        public Subject[] subjects;
        public int start;
        public int end;
        public String place;
    }


    /**
     * Card Binding
     */

    private void bindUpcomingCard(View v, Holiday upcomingHoliday) {
        // Fills the upcoming card from the holiday argument and the five task counters; the
        // counters are read straight from the fields.
        TextView holiday = v.findViewById(R.id.dashboard_upcoming_holiday);
        TextView tasksByDay = v.findViewById(R.id.dashboard_upcoming_tasks_tomorrow);
        TextView tasks = v.findViewById(R.id.dashboard_upcoming_tasks);
        TextView exams = v.findViewById(R.id.dashboard_upcoming_exams);

        // With no holiday the line is hidden and only the task and exam lines show.
        if (upcomingHoliday != null) {
            long start = upcomingHoliday.getDisplayableStart();
            Calendar dayCalendar = TimeUtil.getUTCCalendar();
            dayCalendar.setTimeInMillis(start);

            // Shows the holiday name, then the start date from getDisplayableStart formatted with
            // the UTC date format.
            holiday.setText(upcomingHoliday.getName() + "! "
                    + String.format(getString(R.string.dashboard_startsat),
                    mDateFormat.format(dayCalendar.getTime())));

            holiday.setVisibility(View.VISIBLE);
        } else {
            holiday.setVisibility(View.GONE);
        }

        // Overdue tasks are shown separately, so they are left out of the upcoming count
        int upcomingTasks = mUpcomingTasks - mUpcomingOverdueTasks;

        // The format takes three numbers in this order: overdue, today, tomorrow. In the next
        // line, for example, 5 counted tasks with 2 overdue show as 3 upcoming.
        tasksByDay.setText(String.format(
                getString(R.string.dashboard_upcoming_tasks),
                mUpcomingOverdueTasks, mUpcomingTodayTasks, mUpcomingTomorrowTasks
        ));
        tasks.setText(String.format(
                getString(R.string.alarmreceiver_upctaskstitle), upcomingTasks
        ));
        exams.setText(String.format(
                getString(R.string.alarmreceiver_examstitle), mUpcomingExams
        ));
    }

    /**
     * Targets Android M because that is the first level with the notification-policy access
     * settings screen.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("ApplySharedPref")
    private void bindAutoMuteCard(View v) {
        // Opens the system screen where the app can be granted Do Not Disturb access.
        v.findViewById(R.id.dashboard_auto_mute_permission).setOnClickListener(
                view -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
        );
        v.findViewById(R.id.dashboard_auto_mute_disable).setOnClickListener(
                view -> {
                    // Saves automute as false, then rebuilds the list so that
                    // PermissionUtil.missingNotificationPolicyAccess decides again whether this
                    // card stays.
                    mSharedPreferences.edit().putBoolean("automute", false).commit();
                    mListAdapter.notifyDataSetChanged();
                }
        );
    }


    /**
     * Helper methods
     */

    private void flattenDrawableInView(View v, int viewID) {
        // Replaces the view's icon with its tinted bitmap copy; an ImageView without a drawable
        // gets null.
        ImageView iv = v.findViewById(viewID);
        iv.setImageDrawable(flattenDrawable(iv.getDrawable()));
    }

    /**
     * Draws the drawable into an mIconSize-square bitmap and returns that bitmap as a
     * BitmapDrawable.
     */
    private Drawable flattenDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // Bounds must be set before draw, otherwise the drawable draws into empty bounds and the
        // bitmap stays blank.
        drawable.setBounds(0, 0, mIconSize, mIconSize);

        Bitmap accent = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(accent);
        // SRC_IN keeps the icon's alpha shape and replaces every visible pixel with the accent
        // colour.
        drawable.setColorFilter(mHighlightColor, PorterDuff.Mode.SRC_IN);
        drawable.draw(canvas);

        Bitmap white = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(white);
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        drawable.draw(canvas);

        // Removes the filter and callback from the source drawable, which the ImageView drops in
        // favour of the bitmap copy.
        drawable.setColorFilter(null);
        drawable.setCallback(null);

        return new BitmapDrawable(getResources(), accent);
    }


    /**
     * CardAdapter class
     */

    private class CardAdapter extends BaseAdapter {

        /**
         * Taken from mActivity when the adapter is built, so mActivity must already be set.
         */
        private final LayoutInflater mInflater = mActivity.getLayoutInflater();
        /**
         * mCardIds gives the display order. mCards maps each card id to the object to bind: a
         * model for the lesson, holiday, subjects and upcoming cards, or the id itself as a
         * placeholder for the others.
         */
        private ArrayList<Integer> mCardIds;
        private SparseArray<Object> mCards;

        public CardAdapter() {
            // Builds the first card list straight away, so getCount and getItemId work before any
            // loader finishes.
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            // Sized for the ten possible card ids, which matches getViewTypeCount.
            int maxCard = 10;
            ArrayList<Integer> cardIds = new ArrayList<>(maxCard);
            SparseArray<Object> cards = new SparseArray<>(maxCard);

            // The three checks split every possible value, so exactly one of the welcome,
            // changelog and new cards is added. Example: 140000 gives the changelog card.
            if (mVersionForCard == -1) { // Welcome card
                cardIds.add(0);
                cards.put(0, 0);
            }
            if (mVersionForCard != -1 && mVersionForCard < 150000) { // Changelog card
                cardIds.add(1);
                cards.put(1, 1);
            }
            if (mVersionForCard >= 150000) { // New card
                cardIds.add(2);
                cards.put(2, 2);
            }
            if (mShowSigninCard) { // Signin card
                cardIds.add(3);
                cards.put(3, 3);
                throw new IllegalStateException("mShowSigninCard is true");
            }
            // Lesson, holiday and subjects cards appear only after the lesson loader has returned
            // non-null objects, and always in this fixed order.
            if (mCurrentLesson != null) { // Current lesson card
                cardIds.add(4);
                cards.put(4, mCurrentLesson);
            }
            if (mNextLesson != null) { // Next lesson card
                cardIds.add(5);
                cards.put(5, mNextLesson);
            }
            if (mHoliday != null) { // Holiday card
                cardIds.add(6);
                cards.put(6, mHoliday);
            }
            if (mSubjectsCard != null) { // Subjects card
                cardIds.add(7);
                cards.put(7, mSubjectsCard);
            }
            if (PermissionUtil.missingNotificationPolicyAccess(mActivity)) { // Auto mute card
                cardIds.add(8);
                cards.put(8, 8);
            }

            // The upcoming card is always added last, so the list never has fewer than one card;
            // its value may be null when no holiday is coming.
            cardIds.add(9); // Upcoming card
            cards.put(9, mUpcomingHoliday);

            // Both collections are swapped before the base class notifies the list, so getCount,
            // getItemId and getView always read one consistent list.
            mCardIds = cardIds;
            mCards = cards;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The size of mCards equals the length of mCardIds because each id is added once to
            // both.
            return mCards != null ? mCards.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Cards read their data from mCards by id, so no item object is exposed here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Returns the card id, not the position, so the swipe handler can tell which card was
            // dismissed.
            return mCardIds.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // One view type per card id; getItemViewType returns the id, so every id must stay
            // below 10.
            return 10;
        }

        @Override
        public int getItemViewType(int position) {
            return mCardIds.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each case inflates its own layout, tints its icons, and binds it with the object
            // stored under the same id in mCards.
            View v = convertView;
            switch (mCardIds.get(position)) {
                case 0: // Welcome card
                    v = mInflater.inflate(R.layout.dashboard_welcome, parent, false);
                    flattenDrawableInView(v, R.id.dashboard_welcome_newlesson_icon);
                    flattenDrawableInView(v, R.id.dashboard_welcome_settings_icon);
                    bindWelcomeCard(v);
                    break;
                case 1: // Changelog card
                    v = mInflater.inflate(R.layout.dashboard_changelog, parent, false);
                    flattenDrawableInView(v, R.id.dashboard_changelog_button1_icon);
                    flattenDrawableInView(v, R.id.dashboard_changelog_button2_icon);
                    flattenDrawableInView(v, R.id.dashboard_changelog_full_icon);
                    bindChangelogCard(v);
                    break;
                case 2: // New card
                    v = mInflater.inflate(R.layout.dashboard_new, parent, false);
                    flattenDrawableInView(v, R.id.dashboard_new_newlesson_icon);
                    flattenDrawableInView(v, R.id.dashboard_new_newtask_icon);
                    bindNewCard(v);
                    break;
                case 3: // Sign in card
                    throw new IllegalStateException("sign in card not supported anymore");
                case 4: // Current lesson card
                    v = mInflater.inflate(R.layout.dashboard_current, parent, false);
                    flattenDrawableInView(v, R.id.dashboard_current_newtask_icon);
                    bindCurrentCard(v, (Lesson) mCards.get(4));
                    break;
                case 5: // Next Lesson Card
                    v = mInflater.inflate(R.layout.dashboard_next, parent, false);
                    bindNextCard(v, (Lesson) mCards.get(5));
                    break;
                case 6:
                    v = mInflater.inflate(R.layout.dashboard_holiday, parent, false);
                    flattenDrawableInView(v, R.id.dashboard_holiday_newterm_icon);
                    bindHolidayCard(v, (Holiday) mCards.get(6));
                    break;
                case 7:
                    v = mInflater.inflate(R.layout.dashboard_subjects, parent, false);
                    flattenDrawableInView(v, R.id.dashboard_subjects_undonoschool_icon);
                    flattenDrawableInView(v, R.id.dashboard_subjects_noschool_icon);
                    bindSubjectCard(v, (SubjectsCard) mCards.get(7));
                    break;
                case 8:
                    v = mInflater.inflate(R.layout.dashboard_auto_mute, parent, false);
                    bindAutoMuteCard(v);
                    break;
                case 9:
                    v = mInflater.inflate(R.layout.dashboard_upcoming, parent, false);
                    bindUpcomingCard(v, (Holiday) mCards.get(9));
                    break;
            }
            return v;
        }


        /**
         * Card binding
         */

        private void bindWelcomeCard(View v) {
            View newLesson = v.findViewById(R.id.dashboard_welcome_newlesson);
            View settings = v.findViewById(R.id.dashboard_welcome_settings);

            // Prefills the new lesson with today's week and day once the lesson loader has given
            // both; before that it opens a blank lesson.
            newLesson.setOnClickListener(view -> {
                String id = mActivity.getSelectedTimetableId();
                if (todayDay == null || todayWeek == null) {
                    UiUtil.createLesson(mActivity, id);
                } else {
                    UiUtil.createLesson(mActivity, id, todayWeek, todayDay);
                }
            });

            // Opens the settings with no section chosen.
            settings.setOnClickListener(view -> mActivity.showSettings(null, null));
        }

        private void bindChangelogCard(View v) {
            View button1 = v.findViewById(R.id.dashboard_changelog_button1);
            View button2 = v.findViewById(R.id.dashboard_changelog_button2);
            View full = v.findViewById(R.id.dashboard_changelog_full);

            button1.setOnClickListener(view -> {
            });
            // Opens the timetable edit dialog for a new Timetable(0L, null, ""); the holiday
            // card's new-term button makes the same call with true.
            button2.setOnClickListener(
                    view -> mActivity.showTimetableEditDialog(new Timetable(0L, null, ""), false));
            full.setOnClickListener(view -> {
                // The link comes from a string resource and is opened by any app that handles
                // ACTION_VIEW for it.
                Uri uri = Uri.parse(getString(R.string.dashboard_changelog_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                DashboardFragment.this.startActivity(intent);
            });
        }

        private void bindNewCard(View v) {
            View newLesson = v.findViewById(R.id.dashboard_new_newlesson);
            View newTask = v.findViewById(R.id.dashboard_new_newtask);

            // Same prefill rule as the welcome card's new-lesson button.
            newLesson.setOnClickListener(view -> {
                String id = mActivity.getSelectedTimetableId();
                if (todayWeek == null || todayDay == null) {
                    UiUtil.createLesson(mActivity, id);
                } else {
                    UiUtil.createLesson(mActivity, id, todayWeek, todayDay);
                }
            });

            newTask.setOnClickListener(
                    view -> UiUtil.createTask(mActivity, mActivity.getSelectedTimetableId()));
        }

        /**
         * Binds the lesson being taught now and starts a countdown to its end, which reloads the
         * lessons when it finishes.
         */
        private void bindCurrentCard(View v, final Lesson lesson) {
            View content = v.findViewById(R.id.dashboard_current_content);
            View color = v.findViewById(R.id.dashboard_current_color);
            TextView subject = v.findViewById(R.id.dashboard_current_subject);
            TextView place = v.findViewById(R.id.dashboard_current_place);
            TextView time = v.findViewById(R.id.dashboard_current_time);
            View newTaskDivider = v.findViewById(R.id.dashboard_current_newtask_divider);
            View newTask = v.findViewById(R.id.dashboard_current_newtask);

            color.setBackgroundColor(lesson.getColor());
            subject.setText(lesson.getSubject());
            place.setText(String.format(getString(R.string.dashboard_placedat), lesson.getRoom()));
            // getRoom must be non-null; an empty room hides the place line.
            place.setVisibility(lesson.getRoom().isEmpty() ? View.GONE : View.VISIBLE);

            // End time is today's UTC calendar with the hour and minute that TimeUtil reads from
            // lesson.getEnd, and seconds cut to zero.
            Calendar endCal = TimeUtil.getUTCCalendar();
            endCal.set(Calendar.HOUR_OF_DAY, TimeUtil.getHour(lesson.getEnd()));
            endCal.set(Calendar.MINUTE, TimeUtil.getMinute(lesson.getEnd()));
            endCal.set(Calendar.SECOND, 0);
            endCal.set(Calendar.MILLISECOND, 0);

            // Now is cut to the whole second and moved one second on. Example: at 10:14:59.400
            // with the lesson ending at 10:15, the timer gets 0 ms, finishes at once and reloads
            // the lessons.
            Calendar nowCal = TimeUtil.getUTCCalendar();
            nowCal.set(Calendar.MILLISECOND, 0);
            nowCal.add(Calendar.SECOND, 1);

            // getView binds this card again on every list rebuild, so the old timer is cancelled
            // first to keep just one running.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = new CountDownTimer(
                    endCal.getTimeInMillis() - nowCal.getTimeInMillis(), DateUtils.SECOND_IN_MILLIS) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the remaining time into hours, minutes and seconds. Example:
                    // 3,725,000 ms is 3725 s, which is 1 h, then 125 s is 2 min, then 5 s, shown
                    // as "01:02:05".
                    long remain = millisUntilFinished / DateUtils.SECOND_IN_MILLIS;
                    long hr = remain / 3600;
                    remain = remain % 3600;
                    long min = remain / 60;
                    remain = remain % 60;
                    long sec = remain;
                    time.setText(String.format("%02d:%02d:%02d", hr, min, sec));
                }

                @Override
                public void onFinish() {
                    // Shows zero, then restarts loader 0 so the current and next lessons move on.
                    time.setText(String.format("%02d:%02d:%02d", 0, 0, 0));

                    // Restart loader to get the lessons now
                    LoaderManager.getInstance(DashboardFragment.this).restartLoader(0, null, dashboardCallbacks);
                }
            }.start();

            // A lesson with a null id gets no click action and no new-task button; a real lesson
            // opens its detail view or starts a task prefilled with its subject and colour.
            boolean isRealLesson = lesson.getId() != null;
            content.setEnabled(isRealLesson);
            content.setOnClickListener(isRealLesson
                    ? view -> mActivity.showItem(lesson, false, true) : null);

            newTaskDivider.setVisibility(isRealLesson ? View.VISIBLE : View.GONE);
            newTask.setVisibility(isRealLesson ? View.VISIBLE : View.GONE);
            newTask.setOnClickListener(isRealLesson ? view -> UiUtil.createTask(
                    mActivity, lesson.getTimetableId(),
                    lesson.getSubject(), lesson.getColor()) : null);
        }

        private void bindNextCard(View v, final Lesson lesson) {
            View content = v.findViewById(R.id.dashboard_next_content);
            View color = v.findViewById(R.id.dashboard_next_color);
            TextView subject = v.findViewById(R.id.dashboard_next_subject);
            TextView place = v.findViewById(R.id.dashboard_next_place);
            TextView time = v.findViewById(R.id.dashboard_next_time);

            color.setBackgroundColor(lesson.getColor());
            subject.setText(lesson.getSubject());
            place.setText(String.format(getString(R.string.dashboard_placedat), lesson.getRoom()));
            place.setVisibility(lesson.getRoom().isEmpty() ? View.GONE : View.VISIBLE);
            // Shows the start time through TimeUtil.getTimeString and the local time format;
            // tapping the card opens the lesson.
            time.setText(String.format(getString(R.string.dashboard_startsat),
                    TimeUtil.getTimeString(mTimeFormat, lesson.getStart())));

            content.setOnClickListener(view -> mActivity.showItem(lesson, false, true));
        }

        private void bindHolidayCard(View v, final Holiday holiday) {
            View content = v.findViewById(R.id.dashboard_holiday_content);
            TextView title = v.findViewById(R.id.dashboard_holiday_title);
            TextView body = v.findViewById(R.id.dashboard_holiday_body);
            View newTermDivider = v.findViewById(R.id.dashboard_holiday_newterm_divider);
            View newTerm = v.findViewById(R.id.dashboard_holiday_newterm);

            title.setText(holiday.getName());
            // TimeUtil.formatHoliday builds the date text with the UTC date format; tapping the
            // card opens the holiday for editing.
            body.setText(TimeUtil.formatHoliday(mActivity, mDateFormat, holiday));

            content.setOnClickListener(view -> UiUtil.editHoliday(mActivity, holiday));
            // Only a holiday that ends the term shows the new-term button, which opens the
            // timetable dialog with the flag true.
            if (holiday.isTermEnd()) {
                newTermDivider.setVisibility(View.VISIBLE);
                newTerm.setVisibility(View.VISIBLE);
                newTerm.setOnClickListener(
                        view -> mActivity.showTimetableEditDialog(new Timetable(0L, null, ""), true));
            } else {
                newTermDivider.setVisibility(View.GONE);
                newTerm.setVisibility(View.GONE);
            }
        }

        private void bindSubjectCard(View v, SubjectsCard card) {
            View content = v.findViewById(R.id.dashboard_subjects_content);
            LinearLayout color = v.findViewById(R.id.dashboard_subjects_color);
            TextView day = v.findViewById(R.id.dashboard_subjects_day);
            TextView start = v.findViewById(R.id.dashboard_subjects_start);
            TextView end = v.findViewById(R.id.dashboard_subjects_end);
            TextView subjects = v.findViewById(R.id.dashboard_subjects_subjects);
            View noSchool = v.findViewById(R.id.dashboard_subjects_noschool);
            View undoNoSchool = v.findViewById(R.id.dashboard_subjects_undonoschool);
            View undoNoSchoolDivider = v.findViewById(R.id.dashboard_subjects_undonoschool_divider);

            StringBuilder builder = new StringBuilder();
            // Old stripes are removed first because this runs again on each rebind of the card.
            color.removeAllViews();
            for (int i = 0; i < card.subjects.length; i++) {
                Subject s = card.subjects[i];
                View row = new View(mActivity);
                row.setBackgroundColor(s.getColor());
                // Width 0 with weight 1 gives equal-width stripes; with three subjects each stripe
                // takes a third of the bar.
                row.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                color.addView(row);

                builder.append(s.getSubject());
                // The separator goes only between names, so A, B and C read as "A, B, C".
                if (i < card.subjects.length - 1) {
                    builder.append(", ");
                }
            }

            content.setOnClickListener(
                    view -> mActivity.changeNavigation(2, true, false));

            // Shows the today text when DateUtils.isToday is true for the card's time; otherwise
            // it shows the long weekday name followed by the date in UTC.
            day.setText((DateUtils.isToday(card.calendar.getTimeInMillis()))
                    ? getString(R.string.tasks_today)
                    : card.calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
                        + ", " + mDateFormat.format(card.calendar.getTime()));
            // The place is added after a comma only when it is not empty.
            start.setText(String.format(getString(R.string.dashboard_startsat), TimeUtil.getTimeString(mTimeFormat, card.start))
                    + (card.place.isEmpty() ? "" : ", " + card.place));
            end.setText(String.format(getString(R.string.dashboard_endsat), TimeUtil.getTimeString(mTimeFormat, card.end)));
            subjects.setText(builder.toString());

            noSchool.setOnClickListener(view -> {
                // Uses a local-time calendar set to 23:59:59.999 on the card's year, month and
                // day, stores that instant as no_school_date, then reloads the lesson loader.
                Calendar cal = Calendar.getInstance();
                cal.set(card.calendar.get(Calendar.YEAR),
                        card.calendar.get(Calendar.MONTH),
                        card.calendar.get(Calendar.DAY_OF_MONTH),
                        23, 59, 59);
                cal.set(Calendar.MILLISECOND, 999);
                PreferenceManager.getDefaultSharedPreferences(mActivity)
                        .edit()
                        .putLong("no_school_date", cal.getTimeInMillis())
                        .commit();
                LoaderManager.getInstance(DashboardFragment.this).restartLoader(
                        0, null, dashboardCallbacks);
            });
            // The undo button shows only while the stored instant is still ahead. Undo stores 0
            // and reloads; once the day has passed, the next bind hides the button.
            if (PreferenceManager.getDefaultSharedPreferences(mActivity)
                    .getLong("no_school_date", 0L) > System.currentTimeMillis()) {
                undoNoSchoolDivider.setVisibility(View.VISIBLE);
                undoNoSchool.setVisibility(View.VISIBLE);
                undoNoSchool.setOnClickListener(view -> {
                    PreferenceManager.getDefaultSharedPreferences(mActivity)
                            .edit()
                            .putLong("no_school_date", 0L)
                            .commit();
                    LoaderManager.getInstance(DashboardFragment.this).restartLoader(
                            0, null, dashboardCallbacks);
                });
            } else {
                undoNoSchoolDivider.setVisibility(View.GONE);
                undoNoSchool.setVisibility(View.GONE);
                undoNoSchool.setOnClickListener(null);
            }
        }
    }
}
