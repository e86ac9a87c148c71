/*
 * Supplies the rows of the timetable widget, one per lesson of a single day, and provides the row
 * theming that task rows reuse. On each refresh, TimetableFactory reads the settings, picks the
 * day to show and loads that day's lessons. It clears the cursor instead when that day is on or
 * before the no-school date or is a holiday. It then finds the lesson running now or next and,
 * after a short delay, asks TimetableUpdateService to scroll the list to it. getViewAt and
 * bindView fill each row and highlight that lesson until it ends.
 */
package com.dorderex.timetable.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dorderex.timetable.Logr;
import com.dorderex.timetable.R;
import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.notemute.NoteMuteUtil;
import com.dorderex.timetable.util.PreferenceUtil;
import com.dorderex.timetable.util.TimeUtil;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Set;

public class TimetableFactoryService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Logr.i("onGetViewFactory");
        return new TimetableFactory(this);
    }

    public static final class TimetableFactory implements RemoteViewsFactory {
        private final Context context;
        private ObjectCursor<Lesson> cursor;
        private DateFormat mTimeFormat;
        public SharedPreferences mSharedPreferences;
        /**
         * Position of the lesson running now or starting next, or -1 when none was chosen, as when
         * the next day is shown.
         */
        private int mCurrentNextLesson;
        /**
         * Chooses the second part of the subtitle: "teacher" shows the teacher, and any other
         * value shows the lesson type.
         */
        private String mDisplayInfo;
        private String mTheme;
        private int mTransparency;

        public TimetableFactory(Context c) {
            context = c;
            // Time format follows the device's 12 or 24 hour setting.
            mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public void onCreate() {
            Logr.i("onCreate");
        }

        @Override
        public void onDestroy() {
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
            Logr.i("onDataSetChanged");

            // read settings
            String timetableId = mSharedPreferences.getString("current_timetable", "default_timetable_id");
            String weekCycle = mSharedPreferences.getString("weekcycle", "1");
            String switchWeeks = mSharedPreferences.getString("currentweek", "1");
            Set<String> enabledDays = mSharedPreferences.getStringSet("enableddays", PreferenceUtil.DEF_ENABLEDDAYS);
            int firstDay = Integer.parseInt(mSharedPreferences.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
            int[] enabledDaysArray = TimeUtil.getEnabledDays(enabledDays, firstDay);
            // A stored time in the future switches the widget to a later day until that moment
            // passes; 0 never does.
            long showNextDayDate = mSharedPreferences.getLong("widget_shownextday", 0);
            long noSchoolDate = mSharedPreferences.getLong("no_school_date", 0);
            // get theme and transparency
            mTheme = mSharedPreferences.getString("themewidget", "light");
            mDisplayInfo = mSharedPreferences.getString("thirdinfo", "room");
            mTransparency = Integer.parseInt(mSharedPreferences.getString("themewidget_transparency", "75"));

            // check which day should be shown
            Calendar cal = Calendar.getInstance();
            cal = TimeUtil.setToNextEnabledDay(cal, enabledDaysArray);
            boolean showNextDay = showNextDayDate > System.currentTimeMillis();
            if (showNextDay) {
                // Moves one day past the chosen day and then again to the next enabled day.
                cal.add(Calendar.DAY_OF_WEEK, 1);
                TimeUtil.setToNextEnabledDay(cal, enabledDaysArray);
            }
            // No rows are shown up to and including the no-school date. The cursor is closed and
            // set to null, so getCount returns 0.
            if (cal.getTimeInMillis() <= noSchoolDate) {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = null;
                return;
            }
            // A holiday on the chosen day empties the list in the same way.
            Holiday holiday = NoteMuteUtil.isHoliday(context, cal, timetableId);
            if (holiday != null) {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = null;
                return;
            }
            // Calendar numbers Sunday as 1 through Saturday as 7, so this gives 0 for Sunday, 1
            // for Monday and so on.
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
            int week = TimeUtil.getWeek(cal, weekCycle, switchWeeks, firstDay);

            // get the query cursor
            ObjectCursor<Lesson> newCursor = TimetableProviderQueries.getDayCursor(context, week, dayOfWeek, timetableId);

            // scroll to current/next event
            mCurrentNextLesson = -1;
            // Only the list for the current day is scrolled; when the next day is shown,
            // mCurrentNextLesson stays -1.
            if (!showNextDay && newCursor.moveToFirst()) {
                // Minutes since midnight from cal's hours and minutes, the unit in which lesson
                // start and end are compared; 10:30 gives 630.
                int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                // If no lesson is running or still to come, the last row is chosen.
                mCurrentNextLesson = newCursor.getCount() - 1; // the current or the last
                do {
                    Lesson lesson = newCursor.getModel();
                    // the lesson is running now or starts later
                    if ((lesson.getStart() <= now && lesson.getEnd() > now) || lesson.getStart() > now) {
                        mCurrentNextLesson = newCursor.getPosition();
                        break;
                    }
                } while (newCursor.moveToNext());
                Logr.i("scrollTo:" + mCurrentNextLesson);
            }

            // close old cursor and set the new on
            if (cursor != null) {
                cursor.close();
            }
            cursor = newCursor;

            // check if we need to scroll
            if (mCurrentNextLesson != -1) {
                new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, TimetableUpdateService.class);
                        intent.setAction("widget_scroll");
                        intent.putExtra("scrollto", mCurrentNextLesson);
                        context.startService(intent);
                    }
                }, 100);
            }
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_item_timetable);
            // Out-of-range positions get a themed empty row.
            if (cursor != null && cursor.moveToPosition(position)) {
                bindView(row, cursor, position);
            } else {
                TimetableFactoryService.applyTheme(row, context.getResources(), mTheme, mTransparency, false);
            }
            return row;
        }

        public void bindView(RemoteViews row, ObjectCursor<Lesson> cursor, int position) {
            Lesson model = cursor.getModel();

            boolean highlight = false;
            // Only the chosen row is highlighted, and only until its lesson ends: the fallback
            // last row stays plain after its end, for example at 700 against an end of 645.
            if (position == mCurrentNextLesson) {
                Calendar cal = Calendar.getInstance();
                int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                if (now <= model.getEnd()) {
                    highlight = true;
                }
            }

            TimetableFactoryService.applyTheme(row, context.getResources(), mTheme, mTransparency, highlight);

            String timeStart = TimeUtil.getTimeString(mTimeFormat, model.getStart());
            String timeEnd = TimeUtil.getTimeString(mTimeFormat, model.getEnd());
            String subtitle = "";
            if (mDisplayInfo.equals("teacher")) {
                subtitle = model.getTeacher();
            } else {
                subtitle = model.getType();
            }
            // Room comes first: room "A1" and type "Lab" give "A1 - Lab". An empty subtitle gives
            // just "A1", and an empty room leaves the subtitle as it is.
            if (!model.getRoom().isEmpty() && !subtitle.isEmpty()) {
                subtitle = model.getRoom() + " - " + subtitle;
            } else if (!model.getRoom().isEmpty()) {
                subtitle = model.getRoom();
            }

            row.setInt(R.id.widget_indicator, "setBackgroundColor", model.getColor());
            row.setTextViewText(R.id.widget_time_start, timeStart);
            row.setTextViewText(R.id.widget_time_end, timeEnd);
            row.setTextViewText(R.id.widget_subject, model.getSubject());
            row.setTextViewText(R.id.widget_info, subtitle);

            final Intent intent = new Intent();
            // Unlike task rows, no navigation extra is added; only the lesson as Gson JSON is
            // merged into the click template.
            intent.putExtra("object", new Gson().toJson(model));
            row.setOnClickFillInIntent(R.id.widget_item, intent);
        }
    }

    /**
     * Used for the rows of both widgets. Transparency arrives as a percentage, and highlight picks
     * the stronger background.
     */
    public static void applyTheme(RemoteViews view, Resources res, String theme, int transparency, boolean highlight) {
        // Transparency for the background
        transparency = transparency * 255 / 100;
        // Highlight gets more visible and not more transparent
        if (highlight) {
            // Percent to alpha uses integer division (75 gives 191, 80 gives 204). Above 192, 26
            // is taken off; otherwise 64 is added, so 191 becomes 255 and 204 becomes 178.
            if (transparency > 192) { // 75%
                transparency -= 26; // 10%
            } else {
                transparency += 64; // 25%
            }
        } else {
            // Rows that are not highlighted get alpha 0, a fully transparent background, whatever
            // the setting.
            transparency = 0;
        }

        // select the theme dependend colors
        int textColorsId;
        int bgColor;
        // Any theme other than "light" uses the dark colors.
        if (theme.equals("light")) {
            textColorsId = android.R.color.primary_text_light;
            bgColor = res.getColor(R.color.background_light);
        } else {
            textColorsId = android.R.color.primary_text_dark;
            bgColor = res.getColor(R.color.background_dark);
        }
        // Add transparency
        bgColor = Color.argb(transparency, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));

        // Set color values
        view.setInt(R.id.widget_item, "setBackgroundColor", bgColor);
        // Text colors come from the platform's primary text color for light or dark and take no
        // transparency.
        view.setTextColor(R.id.widget_time_start, res.getColor(textColorsId));
        view.setTextColor(R.id.widget_time_end, res.getColor(textColorsId));
        view.setTextColor(R.id.widget_subject, res.getColor(textColorsId));
        view.setTextColor(R.id.widget_info, res.getColor(textColorsId));
    }
}
