/*
 * Supplies the rows of the tasks list widget. The system gets a TasksFactory from onGetViewFactory
 * and calls onDataSetChanged on each refresh to load a new task cursor. It then calls getCount and
 * getViewAt for the rows, and bindView fills each row from the cursor's current Task. During a
 * refresh the factory also checks the first five tasks. When more than half of them are type 1, it
 * asks TasksUpdateService, after a short delay, to point the widget header at navigation target 4
 * instead of 3.
 */
package com.dorderex.timetable.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dorderex.timetable.Logr;
import com.dorderex.timetable.R;
import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.util.TimeUtil;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TasksFactoryService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TasksFactory(this);
    }

    public static final class TasksFactory implements RemoteViewsFactory {
        private final Context context;
        private ObjectCursor<Task> cursor;
        /**
         * Formats dates more than a week ahead as day and short month name, such as "5 Mar", in
         * the default locale.
         */
        private DateFormat mDateFormat;
        private SharedPreferences mSharedPreferences;
        /**
         * Midnight at the start of today, as epoch milliseconds, taken at the last refresh;
         * bindView counts days from it.
         */
        private long mToday;
        /**
         * Theme and transparency are read on each refresh and passed to applyTheme for every row.
         */
        private String mTheme;
        private int mTransparency;

        public TasksFactory(Context c) {
            context = c;
            mDateFormat = new SimpleDateFormat("d MMM");
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDestroy() {
            // The cursor is only created in onDataSetChanged, so it may still be null here.
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        public int getCount() {
            return (cursor != null) ? cursor.getCount() : 0;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onDataSetChanged() {
            String timetableId = mSharedPreferences.getString("current_timetable", "default_timetable_id");
            mTheme = mSharedPreferences.getString("themewidget", "light");
            // The preference holds a percentage as a string; applyTheme scales it to an alpha
            // value.
            mTransparency = Integer.parseInt(mSharedPreferences.getString("themewidget_transparency", "75"));

            // check the type of the next 5 tasks
            Calendar cal = Calendar.getInstance();
            // Clearing the time fields leaves today's midnight, so tasks later today count as 0
            // days away.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            mToday = cal.getTimeInMillis();
            ObjectCursor<Task> newCursor = TimetableProviderQueries.getTasksCursor(context, 0, 1, false, timetableId);
            // 3 is the header's default target; it is only changed to 4 below.
            int headerOpenView = 3;
            if (newCursor.moveToFirst()) {
                // Float counters make the ratio below a real division rather than an integer one.
                float taskCount = 0;
                float examCount = 0;
                do {
                    taskCount += 1;
                    if (newCursor.getModel().getType() == 1) {
                        examCount += 1;
                    }
                } while (taskCount != 5 && newCursor.moveToNext());
                // Type 1 tasks must be a strict majority: 3 of 5 gives 0.6 and picks 4, while 2 of
                // 4 gives exactly 0.5 and keeps 3.
                if (examCount / taskCount > 0.5) {
                    headerOpenView = 4;
                }
            }
            Logr.i("headerOpenView: " + headerOpenView);

            // close old cursor and set the new on
            if (cursor != null) {
                cursor.close();
            }
            cursor = newCursor;

            // update header if needed
            if (headerOpenView != 3) {
                // Copied into a final local so the delayed runnable can use it.
                final int headeropen = headerOpenView;
                // Posted to the main looper with a 100 ms delay, after which TasksUpdateService
                // rebuilds the header with this target. Its widget_headeropen action skips the
                // list data notification, which would otherwise run onDataSetChanged again and
                // repeat this post.
                new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, TasksUpdateService.class);
                        intent.setAction("widget_headeropen");
                        intent.putExtra("headeropen", headeropen);
                        context.startService(intent);
                    }
                }, 100);
            }
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_item_timetable);
            // A position outside the cursor still gets a themed empty row.
            if (cursor != null && cursor.moveToPosition(position)) {
                bindView(row, cursor);
            } else {
                TimetableFactoryService.applyTheme(row, context.getResources(), mTheme, mTransparency, false);
            }
            return row;
        }

        public void bindView(RemoteViews row, ObjectCursor<Task> cursor) {
            Task model = cursor.getModel();

            // Type 1 tasks get the highlighted background.
            TimetableFactoryService.applyTheme(row, context.getResources(), mTheme, mTransparency, model.getType() == 1);

            long date = model.getDate();
            String timeStart, timeEnd;
            // Whole days from today's midnight, truncated. A task 3 days ahead shows "3" followed
            // by the days string, and one 8 days ahead shows the date and weekday instead.
            long days = (date - mToday) / (1000 * 60 * 60 * 24);
            if (days <= 7) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(date);
                timeStart = Long.toString(days);
                timeEnd = context.getString(R.string.days);
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(date);
                timeStart = mDateFormat.format(cal.getTime());
                // Short weekday name in the default locale, such as "Mon".
                timeEnd = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            }
            String subtitle = "";
            // A custom type replaces the type name, and a subject is appended: custom type "Essay"
            // with subject "History" gives "Essay - History".
            if (model.getCustomType().isEmpty()) {
                subtitle = TimeUtil.getType(context, model.getType());
            } else {
                subtitle = model.getCustomType();
            }
            if (!model.getSubject().isEmpty()) {
                subtitle += " - " + model.getSubject();
            }

            row.setInt(R.id.widget_indicator, "setBackgroundColor", model.getColor());
            row.setTextViewText(R.id.widget_time_start, timeStart);
            row.setTextViewText(R.id.widget_time_end, timeEnd);
            row.setTextViewText(R.id.widget_subject, model.getName());
            row.setTextViewText(R.id.widget_info, subtitle);

            final Intent intent = new Intent();
            // Target 4 for type 1 tasks and 3 otherwise, the same two values the header chooses
            // between. The Task goes along as Gson JSON, and these extras are merged into the
            // list's click template set in TasksUpdateService.buildUpdate.
            intent.putExtra("navigation", (model.getType() == 1) ? 4 : 3);
            intent.putExtra("object", new Gson().toJson(model));
            row.setOnClickFillInIntent(R.id.widget_item, intent);
        }

    }
}
