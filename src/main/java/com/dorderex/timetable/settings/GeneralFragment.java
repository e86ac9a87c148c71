/*
 * Shows the general timetable settings (app and widget themes, widget transparency, enabled days,
 * first weekday, week cycle, current week, default view and two third-info choices) and keeps
 * their summaries and dependent values in step with SharedPreferences. onCreate loads the
 * preference XML, fills both day lists with seven localized day names and builds the current-week
 * choices. onResume registers the fragment as change listener and refreshes every summary, and
 * onPause unregisters it. Each change is dispatched by key in onSharedPreferenceChanged, which may
 * correct related values (first day, current week) and asks ProviderCompatHelper to refresh
 * widgets or call noteMute.
 */
package com.dorderex.timetable.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;

import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.ProviderCompatHelper;
import com.dorderex.timetable.modules.legacy.settings.R;
import com.dorderex.timetable.utils.ThemeUtil;
import com.dorderex.timetable.utils.TimeUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

/**
 * The host activity must be a TimetablePreferenceActivity, because a theme change casts
 * getActivity() to it.
 */
public class GeneralFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Application context captured in onCreate; widget refreshes, noteMute calls and week labels
     * go through it rather than through getActivity().
     */
    private Context mContext;
    private ListPreference mThemePref;
    private ListPreference mWidgetThemePref;
    private ListPreference mWidgetTransparencyPref;
    private MultiSelectListPreference mDaysPref;
    private ListPreference mFirstDayPref;
    /**
     * Number of weeks in the rotation, stored as a numeric string that initSwitchedWeek and
     * updateWeekCycle parse with Integer.parseInt.
     */
    private ListPreference mWeekCyclePref;
    /**
     * Stored current-week value; its entry list is rebuilt by initSwitchedWeek so that the stored
     * value sits under the week computed for today.
     */
    private ListPreference mSwitchPref;
    private ListPreference mDefViewPref;
    private ListPreference mThirdPref;
    private ListPreference mTaskThirdPref;
    
    /**
     * Long day names for indexes 0 to 6, shared as entries by the enabled-days list and the
     * first-day list.
     */
    private final String[] mDaysOfWeek = new String[7];
    /**
     * Entry values "0" to "6" matching the names by position; being single digits, they sort the
     * same as strings and as numbers, which updateDays and setEnabledDaySummary rely on.
     */
    private final String[] mDayValues = new String[7];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        // Must come before the findPreference calls, which find nothing until the XML has been
        // added to the screen.
        addPreferencesFromResource(R.xml.settings_general);

        // get preferences
        mThemePref = (ListPreference) findPreference("theme");
        mWidgetThemePref = (ListPreference) findPreference("themewidget");
        mWidgetTransparencyPref = (ListPreference) findPreference("themewidget_transparency");
        mDaysPref = (MultiSelectListPreference) findPreference("enableddays");
        mFirstDayPref = (ListPreference) findPreference("firstdayofweek");
        mWeekCyclePref = (ListPreference) findPreference("weekcycle");
        mSwitchPref = (ListPreference) findPreference("currentweek");
        mDefViewPref = (ListPreference) findPreference("defaulstarttview");
        mThirdPref = (ListPreference) findPreference("thirdinfo");
        mTaskThirdPref = (ListPreference) findPreference("taskthirdinfo");

        // init days preferences
        mDaysPref.setValues(mDaysPref.getSharedPreferences().getStringSet(
                "enableddays", PreferenceUtil.DEF_ENABLEDDAYS));
        // These writes happen before onResume registers the listener, so they never reach
        // onSharedPreferenceChanged; the current week falls back to "1" when nothing is stored.
        mFirstDayPref.setValue(mFirstDayPref.getSharedPreferences().getString(
                "firstdayofweek", PreferenceUtil.DEF_FIRSTDAY));
        mSwitchPref.setValue(mSwitchPref.getSharedPreferences().getString(
                "currentweek", "1"));
        // Index i is given to TimeUtil.getStringForDay and also stored as the string i, so the
        // label and value in the same slot always describe the same day.
        for (int i = 0; i < 7; i++) {
            mDaysOfWeek[i] = TimeUtil.getStringForDay(i, Calendar.LONG);
            mDayValues[i] = Integer.toString(i);
        }
        mDaysPref.setEntries(mDaysOfWeek);
        mDaysPref.setEntryValues(mDayValues);
        mFirstDayPref.setEntries(mDaysOfWeek);
        mFirstDayPref.setEntryValues(mDayValues);

        // Needs the first-day and current-week values loaded above, so it must stay after them.
        initSwitchedWeek();
    }

    /**
     * Rebuilds the current-week list's entries and entry values for the configured cycle length,
     * computing today's week from the UTC calendar, the stored week and the first weekday.
     */
    private void initSwitchedWeek() {
        final int weekCycle = Integer.parseInt(mWeekCyclePref.getValue());
        final int oldWeek = Integer.parseInt(mSwitchPref.getValue());
        final int firstDay = Integer.parseInt(mFirstDayPref.getValue());
        // currentWeek is what TimeUtil.getWeek derives for now from the stored value, while
        // oldWeek is the stored value itself; the tables below combine the two.
        final int currentWeek = TimeUtil.getWeek(
                TimeUtil.getUTCCalendar(),
                mWeekCyclePref.getValue(),
                mSwitchPref.getValue(),
                firstDay);

        // One label per week of the cycle, week 1 first, each built from general_currentweeksum; a
        // cycle of 3 gives labels for weeks 1, 2 and 3.
        String[] entries = new String[weekCycle];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = String.format(
                    getString(R.string.general_currentweeksum),
                    TimeUtil.getWeekString(mContext, i + 1));
        }

        // For cycles of 2 to 4 the tables follow values[i] = ((oldWeek + currentWeek - 2 - i) mod
        // weekCycle) + 1, taking a non-negative remainder, which puts oldWeek at index currentWeek
        // - 1 so the list shows the computed week as selected. Example: cycle 3, oldWeek 2,
        // currentWeek 3 gives values 1, 3, 2; the third entry holds "2", the stored value.
        String[] values = new String[weekCycle];
        // A one-week cycle leaves nothing to choose, so the list is disabled and its single entry
        // maps to "1".
        if (weekCycle == 1) {
            mSwitchPref.setEnabled(false);
            values[0] = "1";
        } else {
            mSwitchPref.setEnabled(true);

            // entry values depend on the stored week and the currently calculated week
            if (weekCycle == 2) {
                if (oldWeek == 1) {
                    if (currentWeek == 1) {
                        values[0] = "1";
                        values[1] = "2";
                    } else if (currentWeek == 2) {
                        values[0] = "2";
                        values[1] = "1";
                    }
                } else if (oldWeek == 2) {
                    if (currentWeek == 1) {
                        values[0] = "2";
                        values[1] = "1";
                    } else if (currentWeek == 2) {
                        values[0] = "1";
                        values[1] = "2";
                    }
                }

            } else if (weekCycle == 3) {
                if (oldWeek == 1) {
                    if (currentWeek == 1) {
                        values[0] = "1";
                        values[1] = "3";
                        values[2] = "2";
                    } else if (currentWeek == 2) {
                        values[0] = "2";
                        values[1] = "1";
                        values[2] = "3";
                    } else if (currentWeek == 3) {
                        values[0] = "3";
                        values[1] = "2";
                        values[2] = "1";
                    }
                } else if (oldWeek == 2) {
                    if (currentWeek == 1) {
                        values[0] = "2";
                        values[1] = "1";
                        values[2] = "3";
                    } else if (currentWeek == 2) {
                        values[0] = "3";
                        values[1] = "2";
                        values[2] = "1";
                    } else if (currentWeek == 3) {
                        values[0] = "1";
                        values[1] = "3";
                        values[2] = "2";
                    }
                } else if (oldWeek == 3) {
                    if (currentWeek == 1) {
                        values[0] = "3";
                        values[1] = "2";
                        values[2] = "1";
                    } else if (currentWeek == 2) {
                        values[0] = "1";
                        values[1] = "3";
                        values[2] = "2";
                    } else if (currentWeek == 3) {
                        values[0] = "2";
                        values[1] = "1";
                        values[2] = "3";
                    }
                }

            } else if (weekCycle == 4) {
                if (oldWeek == 1) {
                    if (currentWeek == 1) {
                        values[0] = "1";
                        values[1] = "4";
                        values[2] = "3";
                        values[3] = "2";
                    } else if (currentWeek == 2) {
                        values[0] = "2";
                        values[1] = "1";
                        values[2] = "4";
                        values[3] = "3";
                    } else if (currentWeek == 3) {
                        values[0] = "3";
                        values[1] = "2";
                        values[2] = "1";
                        values[3] = "4";
                    } else if (currentWeek == 4) {
                        values[0] = "4";
                        values[1] = "3";
                        values[2] = "2";
                        values[3] = "1";
                    }
                } else if (oldWeek == 2) {
                    if (currentWeek == 1) {
                        values[0] = "2";
                        values[1] = "1";
                        values[2] = "4";
                        values[3] = "3";
                    } else if (currentWeek == 2) {
                        values[0] = "3";
                        values[1] = "2";
                        values[2] = "1";
                        values[3] = "4";
                    } else if (currentWeek == 3) {
                        values[0] = "4";
                        values[1] = "3";
                        values[2] = "2";
                        values[3] = "1";
                    } else if (currentWeek == 4) {
                        values[0] = "1";
                        values[1] = "4";
                        values[2] = "3";
                        values[3] = "2";
                    }
                } else if (oldWeek == 3) {
                    if (currentWeek == 1) {
                        values[0] = "3";
                        values[1] = "2";
                        values[2] = "1";
                        values[3] = "4";
                    } else if (currentWeek == 2) {
                        values[0] = "4";
                        values[1] = "3";
                        values[2] = "2";
                        values[3] = "1";
                    } else if (currentWeek == 3) {
                        values[0] = "1";
                        values[1] = "4";
                        values[2] = "3";
                        values[3] = "2";
                    } else if (currentWeek == 4) {
                        values[0] = "2";
                        values[1] = "1";
                        values[2] = "4";
                        values[3] = "3";
                    }
                } else if (oldWeek == 4) {
                    if (currentWeek == 1) {
                        values[0] = "4";
                        values[1] = "3";
                        values[2] = "2";
                        values[3] = "1";
                    } else if (currentWeek == 2) {
                        values[0] = "1";
                        values[1] = "4";
                        values[2] = "3";
                        values[3] = "2";
                    } else if (currentWeek == 3) {
                        values[0] = "2";
                        values[1] = "1";
                        values[2] = "4";
                        values[3] = "3";
                    } else if (currentWeek == 4) {
                        values[0] = "3";
                        values[1] = "2";
                        values[2] = "1";
                        values[3] = "4";
                    }
                }
            }
        }

        // Entries and values are replaced together with equal length, because ListPreference finds
        // the stored value among the values to decide which entry getEntry returns.
        mSwitchPref.setEntries(entries);
        mSwitchPref.setEntryValues(values);
    }

    /**
     * Handling changes only between onResume and onPause means anything changed meanwhile is not
     * seen by the listener, so every summary is refreshed on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // register listener
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        setThemeSummary();
        setWidgetThemeSummary();
        setWidgetTransparencySummary();
        setEnabledDaySummary();
        setFirstDaySummary();
        setWeekCycleSummary();
        setSwitchWeekSummary();
        setDefaultViewSummary();
        setThirdSummary();
        setTaskThirdSummary();
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // getActivity() is null while the fragment is detached; when it is present the theme is
        // reapplied and the host's delegate re-evaluates day/night mode.
        if (key.equals("theme")) {
            setThemeSummary();
            if (getActivity() != null) {
                ThemeUtil.applyTheme(getActivity());
                ((TimetablePreferenceActivity) getActivity()).getDelegate().applyDayNight();
            }

        } else if (key.equals("themewidget")) {
            // Widget theme and transparency changes trigger the provider's widget refresh before
            // the summary is updated.
            ProviderCompatHelper.providerCompat(mContext).widgets(mContext);
            setWidgetThemeSummary();

        } else if (key.equals("themewidget_transparency")) {
            ProviderCompatHelper.providerCompat(mContext).widgets(mContext);
            setWidgetTransparencySummary();

        } else if (key.equals("enableddays")) {
            // Both day keys go through updateDays, which may rewrite either preference; those
            // writes come back here as further changes under their own keys.
            updateDays();
            setEnabledDaySummary();

        } else if (key.equals("firstdayofweek")) {
            updateDays();
            setFirstDaySummary();

        } else if (key.equals("weekcycle")) {
            // updateWeekCycle may clamp the current week, which arrives later as its own
            // currentweek change.
            updateWeekCycle();
            setWeekCycleSummary();

        } else if (key.equals("currentweek")) {
            // Only widgets and noteMute are refreshed here; the current-week entry list keeps its
            // values until the next initSwitchedWeek.
            updateTimetable();
            setSwitchWeekSummary();
            
        } else if (key.equals("defaulstarttview")) {
            setDefaultViewSummary();

        } else if (key.equals("thirdinfo")) {
            // Lesson widgets are refreshed for the lesson third-info choice, and task widgets for
            // the task one below.
            ProviderCompatHelper.providerCompat(mContext).lessonWidgets(mContext);
            setThirdSummary();

        } else if (key.equals("taskthirdinfo")) {
            ProviderCompatHelper.providerCompat(mContext).taskWidgets(mContext);
            setTaskThirdSummary();
        }
    }
    
    /**
     * Called after day, week-cycle and current-week changes; widgets are refreshed before noteMute
     * runs with restart true.
     */
    private void updateTimetable() {
        // lesson widgets and lesson notifications
        ProviderCompatHelper.providerCompat(mContext).lessonWidgets(mContext);
        updateNoteMute(true);
    }
    
    /**
     * Passes this class's toString() text, "class " followed by the full name, as origin, with the
     * caller's restart flag.
     */
    private void updateNoteMute(boolean restart) {
        final String origin = GeneralFragment.class.toString();
        ProviderCompatHelper.providerCompat(mContext).noteMute(mContext, origin, restart);
    }

    /**
     * Keeps the day settings consistent: at least one enabled day, and a first day that is among
     * the enabled ones. Example: enabled {"3","5"} with first day "1" sorts to ["3","5"] and sets
     * the first day to "3".
     */
    private void updateDays() {
        // if no day is enabled, enable day "1"
        if (mDaysPref.getValues().size() == 0) {
            HashSet<String> newDays = new HashSet<>();
            newDays.add("1");
            // setValues persists the set, so while the listener is registered this also raises a
            // new enableddays change; the summary is set directly as well.
            mDaysPref.setValues(newDays);
            setEnabledDaySummary();
        }

        // if the first day is not enabled set it to the first enabled day
        if (!mDaysPref.getValues().contains(mFirstDayPref.getValue())) {
            // Plain string sort gives numeric order here because every value is a single digit.
            String[] days = mDaysPref.getValues().toArray(new String[mDaysPref.getValues().size()]);
            Arrays.sort(days);
            mFirstDayPref.setValue(days[0]);

            setFirstDaySummary();
        }

        // Runs whether or not a correction was made, since the day change that led here already
        // needs widgets and noteMute updated.
        updateTimetable();
    }

    /**
     * Clamps the stored current week into the new cycle, then rebuilds the choices. Example:
     * shrinking a cycle of 4 to 2 with stored week 3 stores "2".
     */
    private void updateWeekCycle() {
        if (Integer.parseInt(mSwitchPref.getValue()) > Integer.parseInt(mWeekCyclePref.getValue())) {
            // setValue persists the value, so this also reaches onSharedPreferenceChanged as a
            // currentweek change.
            mSwitchPref.setValue(mWeekCyclePref.getValue());
        }
        // Must follow the clamp, since initSwitchedWeek reads the stored week and looks it up in
        // the table for the new length.
        initSwitchedWeek();
        setSwitchWeekSummary();

        updateTimetable();
    }

    /**
     * Each of these summaries shows the label matching the stored value; ListPreference.getEntry
     * returns null when no entry value matches.
     */
    private void setThemeSummary() {
        mThemePref.setSummary(mThemePref.getEntry());
    }
    
    private void setWidgetThemeSummary() {
         mWidgetThemePref.setSummary(mWidgetThemePref.getEntry());
    }

    private void setWidgetTransparencySummary() {
        mWidgetTransparencyPref.setSummary(mWidgetTransparencyPref.getEntry());
    }

    /**
     * Lists enabled days by short name in ascending index order; {"3","1"} sorts to ["1","3"] and
     * yields the short names of days 1 and 3 joined by ", ". An empty set gives an empty summary.
     */
    private void setEnabledDaySummary() {
        StringBuilder sb = new StringBuilder();
        String[] days = mDaysPref.getValues().toArray(new String[mDaysPref.getValues().size()]);
        Arrays.sort(days);
        for (int i = 0; i < days.length; i++) {
            sb.append(TimeUtil.getStringForDay(Integer.parseInt(days[i]), Calendar.SHORT));
            if (i != days.length - 1) {
                sb.append(", ");
            }
        }
        mDaysPref.setSummary(sb.toString());
    }

    private void setFirstDaySummary() {
        mFirstDayPref.setSummary(mFirstDayPref.getEntry());
    }

    private void setWeekCycleSummary() {
        mWeekCyclePref.setSummary(mWeekCyclePref.getEntry());
    }

    /**
     * Reads the entry list built by initSwitchedWeek, so after a cycle change it must run after
     * that rebuild.
     */
    private void setSwitchWeekSummary() {
        mSwitchPref.setSummary(mSwitchPref.getEntry());
    }

    private void setDefaultViewSummary() {
        mDefViewPref.setSummary(mDefViewPref.getEntry());
    }

    private void setThirdSummary() {
        mThirdPref.setSummary(mThirdPref.getEntry());
    }

    private void setTaskThirdSummary() {
        mTaskThirdPref.setSummary(mTaskThirdPref.getEntry());
    }
}
