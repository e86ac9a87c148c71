/*
 * Builds the state of the whole widget: layout, background, header title, the two action icons
 * with their pending intents, the list click intent and the text for an empty list. It moves the
 * calendar to the shown day with the same enabled-day and next-day preferences the item loader
 * uses, so the header and empty text describe the day whose lessons are listed. The second icon
 * toggles between next-day and previous-day broadcasts according to the current mode. Only big
 * widgets get a header title; small ones get null.
 */
package com.dorderex.timetable.appwidget.lesson;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorderex.timetable.appwidget.WidgetExtraReceiver;
import com.dorderex.timetable.appwidget.core.WidgetState;
import com.dorderex.timetable.appwidget.core.WidgetStateCreator;
import com.dorderex.timetable.appwidget.task.TaskStateCreator;
import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.ProviderCompat;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.modules.legacy.appwidget.R;
import com.dorderex.timetable.utils.TimeUtil;

import java.util.Calendar;
import java.util.Set;

@SuppressLint("UnknownNullness")
public final class LessonStateCreator implements WidgetStateCreator {

  private final Context context;
  private final SharedPreferences preferences;
  private final ProviderCompat compat;

  public LessonStateCreator(Context context) {
    this.context = context;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    this.compat = ProviderCompat.providerCompat(context);
  }

  /**
   * scrollTo is not used here; it is passed straight into the returned WidgetState.
   */
  @Override public WidgetState createViewModel(boolean isBigWidget, int scrollTo) {
    boolean showNextDay;

    Calendar cal = Calendar.getInstance();
    // cal is changed by the helper, and the title and empty text then read the adjusted date.
    showNextDay = setupCalendarAndGetShowNextDay(cal);
    boolean nightMode = TaskStateCreator.nightMode(preferences);

    int layout = TaskStateCreator.getLayout(isBigWidget, nightMode);
    int background = TaskStateCreator.getBackgroundColor(context, preferences, nightMode);

    String title = isBigWidget ? getTitle(cal) : null;
    // Each PendingIntent has its own request code, so the two built from lessonsIntent stay
    // separate and do not replace one another.
    PendingIntent lessonHeaderIntent = TaskStateCreator.activityPendingIntent(context,
        923481, compat.lessonsIntent(context));

    int icon1 = R.drawable.ic_action_new_task;
    PendingIntent icon1Intent = TaskStateCreator.activityPendingIntent(context,
        923492, compat.newTaskIntent(context));

    int icon2 = getIcon2(showNextDay);
    Intent icon2Intent = getIcon2Intent(showNextDay);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the toggle
    // action follows the current mode.
    PendingIntent pendingIconIntent = PendingIntent.getBroadcast(context,
        923493, icon2Intent, PendingIntent.FLAG_UPDATE_CURRENT);

    PendingIntent lessonEntryIntent = TaskStateCreator.activityPendingIntent(context,
        382201, compat.lessonsIntent(context));

    String empty = getEmptyText(cal);

    return new WidgetState(layout, background, title, lessonHeaderIntent, icon1, icon1Intent,
        icon2, pendingIconIntent, lessonEntryIntent, scrollTo, empty);
  }

  /**
   * Checks if the next day should be shown instead and sets the calendar to the appropriate date.
   *
   * @param cal current calendar
   * @return true if the next day should be shown instead
   */
  private boolean setupCalendarAndGetShowNextDay(Calendar cal) {
    // These keys and defaults are the ones LessonItemLoader reads, so both pick the same day.
    Set<String> enabledDays = preferences.getStringSet("enableddays", PreferenceUtil.DEF_ENABLEDDAYS);
    int firstDayOfWeek = Integer.parseInt(preferences.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
    int[] enabledDaysArray = TimeUtil.getEnabledDays(enabledDays, firstDayOfWeek);

    long showNextDayCutoff = preferences.getLong("widget_shownextday", 0L);

    cal = TimeUtil.setToNextEnabledDay(cal, enabledDaysArray);
    boolean showNextDay = false;
    // A cutoff still in the future means next-day mode: one day is added, then skipped past
    // disabled days.
    if (showNextDayCutoff > System.currentTimeMillis()) {
      showNextDay = true;
      cal.add(Calendar.DAY_OF_WEEK, 1);
      TimeUtil.setToNextEnabledDay(cal, enabledDaysArray);
    }
    return showNextDay;
  }

  /**
   * Gets the header text shown in the widget.
   *
   * @param cal current calendar
   * @return The widget header text
   */
  private String getTitle(Calendar cal) {
    // DAY_OF_WEEK minus one gives a 0-based day with Sunday as 0.
    final int day = cal.get(Calendar.DAY_OF_WEEK) - 1;

    String weekcycle = preferences.getString("weekcycle", "1");
    // A week cycle of "1" means a single week, so the header shows only the day name. Otherwise
    // the header also includes the week label computed for cal.
    if (!weekcycle.equals("1")) {
      String weekNumberSetting = preferences.getString("currentweek", "1");
      int firstDayOfWeek = Integer.parseInt(preferences.getString("firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
      int week = TimeUtil.getWeek(cal, weekcycle, weekNumberSetting, firstDayOfWeek);
      String weekString = TimeUtil.getWeekString(context, week);
      return String.format(context.getString(R.string.widget_timetable_header1),
          TimeUtil.getStringForDay(day, Calendar.LONG), weekString);
    } else {
      return String.format(context.getString(R.string.widget_timetable_header2),
          TimeUtil.getStringForDay(day, Calendar.LONG));
    }
  }

  /**
   * In next-day mode the icon points back to the previous day; otherwise it points forward.
   */
  private int getIcon2(boolean showNextDay) {
    return showNextDay ?
        R.drawable.ic_action_changeday_last :
        R.drawable.ic_action_changeday_next;
  }

  private Intent getIcon2Intent(boolean showNextDay) {
    return showNextDay ?
        WidgetExtraReceiver.showPreviousDayIntent(context) :
        WidgetExtraReceiver.showNextDayIntent(context);
  }

  /**
   * Returns the string shown when there is no lesson
   *
   * @param cal current calendar
   */
  private String getEmptyText(Calendar cal) {
    String timetableId = TimetableProviderQueries.getActiveTimetableId(context);
    long skipMillis = preferences.getLong("no_school_date", 0L);
    String empty;
    // The holiday check comes before the skip date, so a holiday's text wins even on a skipped
    // date. Term start and term end holidays get the before and after texts; any other holiday
    // shows its name.
    Holiday holiday = TimeUtil.isHoliday(context, cal, timetableId);
    if (holiday != null) {
      if (holiday.isTermStart()) {
        empty = context.getString(R.string.widget_small_before);
      } else if (holiday.isTermEnd()) {
        empty = context.getString(R.string.widget_small_after);
      } else {
        empty = holiday.getName();
      }
    } else if (cal.getTimeInMillis() <= skipMillis) {
      empty = context.getString(R.string.widget_small_notgoing);
    } else {
      // Neither holiday nor skipped date: the generic no-school text.
      empty = context.getString(R.string.widget_small_noschool);
    }
    return empty;
  }
}
