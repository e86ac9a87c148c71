/*
 * Refreshes every timetable home-screen widget, in both the big and small sizes, from shared
 * preferences. A start request, either from updateWidget or from the widget's own navigation
 * button, reaches onHandleIntent on the service's worker thread. The two navigation actions first
 * save or clear a "show next day" deadline in preferences. buildUpdate then reads that deadline
 * along with the theme and week settings to build one RemoteViews per layout, and applyTheme
 * colours it. The finished views are handed to AppWidgetManager on the main looper, and
 * getViewsForSize picks big or small for each widget from its current height.
 */
package com.dorderex.timetable.appwidget;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.dorderex.timetable.Logr;
import com.dorderex.timetable.R;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.notemute.NoteMuteUtil;
import com.dorderex.timetable.ui.MainActivity;
import com.dorderex.timetable.util.PreferenceUtil;
import com.dorderex.timetable.util.TimeUtil;

import java.util.Calendar;
import java.util.Set;

public class TimetableUpdateService extends IntentService {

    /**
     * Sends the plain refresh action, which matches neither navigation branch in onHandleIntent,
     * so the saved next-day state is left as it is.
     */
    public static void updateWidget(Context c) {
        Intent intent = new Intent(c, TimetableUpdateService.class);
        intent.setAction("widget_update");
        c.startService(intent);
    }

    public TimetableUpdateService() {
        super(TimetableUpdateService.class.getName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Logr.i("onHandleIntent action: " + intent.getAction()
                + " scroll: " + intent.getIntExtra("scrollto", -1));
        String action = intent.getAction();
        // A value of -1 means no scroll was asked for; it then decides both the scroll position
        // and whether the list data is reloaded.
        final int scrollTo = intent.getIntExtra("scrollto", -1);
        if (action.equals("widget_shownextday")) {
            // Stores the last millisecond of today as a deadline. buildUpdate shows the following
            // day only while the current time is before it, so the widget falls back to the
            // current day once midnight passes, with no further action needed.
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY,   cal.getActualMaximum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE,        cal.getActualMaximum(Calendar.MINUTE));
            cal.set(Calendar.SECOND,        cal.getActualMaximum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND,   cal.getActualMaximum(Calendar.MILLISECOND));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // commit() writes synchronously, so the buildUpdate calls below already read the new
            // value.
            prefs.edit().putLong("widget_shownextday", cal.getTimeInMillis()).commit();
        } else if (action.equals("widget_showlastday")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Zero is always in the past, so buildUpdate's "show next day" test fails and the
            // current day is shown again.
            prefs.edit().putLong("widget_shownextday", 0).commit();
        }
        final AppWidgetManager manager = AppWidgetManager.getInstance(this);
        final ComponentName bigWidget = new ComponentName(this, TimetableWidgetProvider.class);
        final ComponentName smallWidget = new ComponentName(this, SmallTimetableWidgetProvider.class);
        final int[] bigWidgetIds = manager.getAppWidgetIds(bigWidget);
        final int[] smallWidgetIds = manager.getAppWidgetIds(smallWidget);

        final RemoteViews big = buildUpdate(this, true, scrollTo);
        final RemoteViews small = buildUpdate(this, false, scrollTo);
        // The views are built here on the worker thread, but the widget updates are posted to the
        // main looper.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (int widgetId : bigWidgetIds) {
                    manager.updateAppWidget(widgetId, getViewsForSize(widgetId, manager, big, small, big));
                    // A scroll-only request keeps the list's existing data; only a full refresh
                    // asks the list factory to reload.
                    if(scrollTo==-1) {
                        manager.notifyAppWidgetViewDataChanged(widgetId, android.R.id.list);
                    }
                }
                for (int widgetId : smallWidgetIds) {
                    manager.updateAppWidget(widgetId, getViewsForSize(widgetId, manager, big, small, small));
                    if(scrollTo==-1) {
                        manager.notifyAppWidgetViewDataChanged(widgetId, android.R.id.list);
                    }
                }
            }
        });
    }

    public static RemoteViews buildUpdate(Context context, boolean isBigWidget, int scrollTo) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = prefs.getString("themewidget", "light");
        int transparency = Integer.parseInt(prefs.getString("themewidget_transparency", "75"));
        String weekCycle = prefs.getString("weekcycle", "1");
        String switchWeeks = prefs.getString("currentweek", "1");
        Set<String> days = prefs.getStringSet("enableddays", PreferenceUtil.DEF_ENABLEDDAYS);
        int firstDay = Integer.parseInt(prefs.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
        int[] enabledDays = TimeUtil.getEnabledDays(days, firstDay);
        String timetableId = prefs.getString("current_timetable", "default_timetable_id");

        long showNextDay = prefs.getLong("widget_shownextday", 0);
        long noSchool = prefs.getLong("no_school_date", 0);
        // The first enabled day on or after today is the base day. While the next-day deadline is
        // still ahead, the day after it is used and the button changes to a back action.
        Calendar cal = TimeUtil.setToNextEnabledDay(Calendar.getInstance(), enabledDays);
        int navigationButtonIcon;
        String navigationButtonAction;
        if (showNextDay > System.currentTimeMillis()) {
            // Adding to DAY_OF_WEEK moves the date forward by one day, and setToNextEnabledDay
            // then skips any disabled days that follow.
            cal.add(Calendar.DAY_OF_WEEK, 1);
            TimeUtil.setToNextEnabledDay(cal, enabledDays);
            // A value of 1 selects the left arrow in applyTheme, and 0 selects the right arrow.
            navigationButtonIcon = 1;
            navigationButtonAction = "widget_showlastday";
        } else {
            navigationButtonIcon = 0;
            navigationButtonAction = "widget_shownextday";
        }
        // Calendar numbers days from SUNDAY=1, so this gives 0 for Sunday through 6 for Saturday.
        int day = cal.get(Calendar.DAY_OF_WEEK)-1;
        int week = TimeUtil.getWeek(cal, weekCycle, switchWeeks, firstDay);

        int widgetLayout = isBigWidget ? R.layout.widget_main : R.layout.widget_main_small;
        RemoteViews rView = new RemoteViews(context.getPackageName(), widgetLayout);
        applyTheme(rView, context.getResources(), theme, transparency, navigationButtonIcon);
        String title;
        // A "weekcycle" of "1" leaves the week label out of the title; any other cycle adds it.
        if (!weekCycle.equals("1")) {
            String weekString = TimeUtil.getWeekString(context, week);
            title = String.format(context.getString(R.string.timetable_widget_title), TimeUtil.getStringForDay(day, Calendar.LONG), weekString);
        } else {
            title = String.format(context.getString(R.string.timetable_widget_title_no_week), TimeUtil.getStringForDay(day, Calendar.LONG));
        }
        rView.setTextViewText(R.id.title, title);
        Intent onTitlePressIntent = new Intent(context, MainActivity.class);
        onTitlePressIntent.putExtra("navigation", 1);
        onTitlePressIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Each PendingIntent here has its own request code, so the title, add-task, navigation and
        // list-template intents stay separate and are not merged by FLAG_UPDATE_CURRENT.
        PendingIntent onTitlePressPendingIntent = PendingIntent.getActivity(context, 923481, onTitlePressIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rView.setOnClickPendingIntent(R.id.title, onTitlePressPendingIntent);
        Intent addTaskPressIntent = new Intent(context, MainActivity.class);
        addTaskPressIntent.putExtra("navigation", 3);
        addTaskPressIntent.putExtra("addtask", true);
        addTaskPressIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent addTaskPressPendingIntent = PendingIntent.getActivity(context, 923492, addTaskPressIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rView.setOnClickPendingIntent(R.id.addButton, addTaskPressPendingIntent);

        Intent onNavigationButtonPressIntent = new Intent(context, TimetableUpdateService.class);
        onNavigationButtonPressIntent.setAction(navigationButtonAction);
        PendingIntent onNavigationButtonPressPendingIntent = PendingIntent.getService(context, 923493, onNavigationButtonPressIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rView.setOnClickPendingIntent(R.id.navigateButton, onNavigationButtonPressPendingIntent);

        Intent addListIntent = new Intent(context, TimetableFactoryService.class);
        // Putting the intent's own URI into its data field makes the intent differ by content,
        // because intent equality ignores extras but compares data.
        addListIntent.setData(Uri.parse(addListIntent.toUri(Intent.URI_INTENT_SCHEME)));
        rView.setRemoteAdapter(android.R.id.list, addListIntent);
        if(scrollTo!=-1) {
            rView.setScrollPosition(android.R.id.list, scrollTo);
        } else {
            rView.setScrollPosition(android.R.id.list, 0);
        }

        Intent templateIntent = new Intent(context, MainActivity.class);
        templateIntent.putExtra("navigation", 1);
        templateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        templateIntent.setData(Uri.parse(templateIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent templatePendingIntent = PendingIntent.getActivity(context, 382201, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // List rows fill in this template with their own fill-in intents, so each row opens
        // MainActivity.
        rView.setPendingIntentTemplate(android.R.id.list, templatePendingIntent);
        rView.setEmptyView(android.R.id.list, android.R.id.empty);

        // The empty-view text explains why a day has no courses. A holiday starting at 0 or ending
        // at Long.MAX_VALUE gets a fixed message, any other holiday shows its own name, and a day
        // on or before "no_school_date" gets a third message.
        Holiday holiday = NoteMuteUtil.isHoliday(context, cal, timetableId);
        if(holiday!=null) {
            String emptyText;
            if(holiday.getStart()==0) {
                emptyText = context.getString(R.string.note_widget_nocourses2);
            } else if (holiday.getEnd()==Long.MAX_VALUE) {
                emptyText = context.getString(R.string.note_widget_nocourses3);
            } else {
                emptyText = holiday.getName();
            }
            rView.setTextViewText(android.R.id.empty, emptyText);
        } else if (cal.getTimeInMillis()<=noSchool) {
            rView.setTextViewText(android.R.id.empty, context.getString(R.string.note_widget_nocourses1));
        } else {
            rView.setTextViewText(android.R.id.empty, context.getString(R.string.note_widget_nocourses));
        }
        return rView;
    }


    public static void applyTheme(RemoteViews rView, Resources res, String theme, int transparency, int navigationButtonIcon) {
        int bg, div, text, addIcon, navLeft, navRight;
        // Maps a percentage to an 8-bit alpha; for example, the default 75 gives 75*255/100 = 191.
        int realAlpha = (transparency*255)/100;

        if (theme.equals("light")) {
            bg = res.getColor(R.color.course_softwhite);
            div = res.getColor(R.color.divider_light);
            text = res.getColor(android.R.color.primary_text_light);
            // Chooses the add-button image from a fixed resource value instead of an R reference.
            addIcon = 2130837582;
            navLeft = R.drawable.ic_calendar_left_dark;
            navRight = R.drawable.ic_calendar_right_dark;
        } else {
            bg = res.getColor(R.color.timetable_bg);
            div = res.getColor(R.color.divider_dark);
            text = res.getColor(android.R.color.primary_text_dark);
            addIcon = 2130837581;
            navLeft = R.drawable.ic_calendar_left;
            navRight = R.drawable.ic_calendar_right;
        }
        // Only the alpha is replaced; the theme colour's RGB channels are kept. The text colours
        // stay fully opaque.
        bg = Color.argb(realAlpha, Color.red(bg), Color.green(bg), Color.blue(bg));
        rView.setInt(R.id.titlecontainer, "setBackgroundColor", bg);
        rView.setInt(android.R.id.list, "setBackgroundColor", bg);
        rView.setInt(android.R.id.empty, "setBackgroundColor", bg);
        div = Color.argb(realAlpha, Color.red(div), Color.green(div), Color.blue(div));
        rView.setInt(R.id.divider, "setBackgroundColor", div);
        rView.setTextColor(R.id.title, text);
        rView.setTextColor(android.R.id.empty, text);
        rView.setImageViewResource(R.id.addButton, addIcon);

        rView.setImageViewResource(R.id.navigateButton,
                navigationButtonIcon!=0?navLeft:navRight);
        rView.setViewVisibility(R.id.navigateButton,
                navigationButtonIcon==-1?View.GONE:View.VISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static RemoteViews getViewsForSize(int appWidgetId, AppWidgetManager manager, RemoteViews big, RemoteViews small, RemoteViews defaultViews) {
        // Before JELLY_BEAN there are no size options, so the caller's default layout is used,
        // which is the one matching the widget's provider.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            Bundle options = manager.getAppWidgetOptions(appWidgetId);
            int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            // From JELLY_BEAN on, the current minimum height alone decides the layout, even if it
            // belongs to the other provider.
            return (getCellsForSize(height)>1) ? big : small;
        } else {
            return defaultViews;
        }
    }

    /**
     * Returns the number of cells that fit the given size, at 70 per cell minus 30. For example,
     * size 110 stops at n=2 and returns 1 (small). Size 111 steps to n=3 and returns 2 (big). Size
     * 0 returns 1.
     */
    public static int getCellsForSize(int size) {
        int n = 2;
        while (70 * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }
}
