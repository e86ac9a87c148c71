/*
 * Manages notification and auto-mute settings for lessons, tasks and exams. Gap values are chosen
 * in a number picker tagged with a reference code from 0 to 4. The empty time is chosen in a time
 * picker and stored as minutes since midnight. Both are written straight to shared preferences as
 * strings. While resumed, the fragment listens for preference changes: each change re-initialises
 * NoteMuteUtil, refreshes the matching summary and recomputes an action-bar master switch. That
 * switch is on when any of the four checkboxes is checked, and toggling it sets all four.
 */
package com.dorderex.timetable.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.dorderex.timetable.R;
import com.dorderex.timetable.notemute.NoteMuteUtil;
import com.dorderex.timetable.util.TimeUtil;
import com.dorderex.timetable.util.UiUtil;

import java.text.DateFormat;

public class NoteMuteFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener,
        NumberPickerDialogFragment.NumberPickerDialogHandler {

    /**
     * The application context is used for time formatting, default preferences and NoteMuteUtil.
     */
    private Context mContext;
    private Preference mEmptyTimePref;

    private Preference mLessonsGapPref;
    private Preference mTasksGapPref;
    private Preference mExamsGapPref;
    private Preference mAutoMuteGapPref;
    private Preference mTasksGap2Pref;

    private CheckBoxPreference mLessonsPref;
    private CheckBoxPreference mTasksPref;
    private CheckBoxPreference mExamsPref;
    private CheckBoxPreference mMutePref;
    private ListPreference mModePref;

    /**
     * The device's locale time format, used only to render the empty-time summary.
     */
    private DateFormat mFormat;

    /**
     * Assigned in onCreateOptionsMenu. Its listener is detached whenever the code sets it, so a
     * programmatic update does not rewrite all four checkboxes.
     */
    private Switch mMasterSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity().getApplicationContext();

        mFormat = android.text.format.DateFormat.getTimeFormat(mContext);

        addPreferencesFromResource(R.xml.prefs_notemute);

        mLessonsPref = (CheckBoxPreference) findPreference("notification_lessons");
        mLessonsGapPref = findPreference("notification_lessonsgap");
        mTasksPref = (CheckBoxPreference) findPreference("notification_tasks");
        mTasksGapPref = findPreference("notification_tasksgap");
        mEmptyTimePref = findPreference("notification_emptytime");
        mTasksGap2Pref = findPreference("notification_tasksgap2");
        mExamsPref = (CheckBoxPreference) findPreference("notification_exams");
        mExamsGapPref = findPreference("notification_examsgap");
        mMutePref = (CheckBoxPreference) findPreference("automute");
        mAutoMuteGapPref = findPreference("automutegap");
        mModePref = (ListPreference) findPreference("mutemode");

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration pairs with unregistration in onPause. Summaries are refreshed here because
        // changes made while paused are not delivered to this listener.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        setLessonsGapSummary();
        setAutomuteGapSummary();
        setModeSummary();
        setTasksGapSummary();
        setEmptyTimeSummary();
        setTasksGap2Summary();
        setExamsGapSummary();
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Maps each key to a picker reference and range: lessons gap 0 (0–120), tasks gap 1 (5–120),
     * tasks gap2 4 (1–60), exams gap 2 (1–60), auto-mute gap 3 (0–120). Keys not handled here go
     * to the superclass.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if (key.equals("notification_lessonsgap")) {
            onAlarmGap(R.string.settings__mutenote_lessonsgap, 0, 0, 120);
        } else if (key.equals("notification_tasksgap")) {
            onAlarmGap(R.string.settings__mutenote_lessonsgap, 1, 5, 120);
        } else if (key.equals("notification_tasksgap2")) {
            onAlarmGap(R.string.settings__mutenote_examsgap, 4, 1, 60);
        } else if (key.equals("notification_examsgap")) {
            onAlarmGap(R.string.settings__mutenote_examsgap, 2, 1, 60);
        } else if (key.equals("automutegap")) {
            onAlarmGap(R.string.settings__mutenote_lessonsgap, 3, 0, 120);
        } else if (key.equals("notification_emptytime")) {
            onEmptyTime();
        } else {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return true;
    }

    /**
     * hint is a string resource used as the label, and reference tells onDialogNumberSet which
     * setting to write. The target fragment routes the result back to this fragment. Decimal and
     * sign controls are hidden, so only whole numbers between min and max are entered.
     */
    private void onAlarmGap(int hint, int reference, int min, int max) {
        new NumberPickerBuilder()
                .setReference(reference)
                .setFragmentManager(getFragmentManager())
                .setStyleResId(UiUtil.getPickerStyle((TimetablePreferenceActivity) getActivity()))
                .setTargetFragment(this)
                .setLabelText(getString(hint)).setMinNumber(min).setMaxNumber(max)
                .setDecimalVisibility(View.INVISIBLE).setPlusMinusVisibility(View.INVISIBLE)
                .show();
    }

    /**
     * The value is stored as a string because the summaries read these keys with getString. commit
     * fires onSharedPreferenceChanged, which refreshes the summary. A reference outside 0–4 is
     * ignored.
     */
    @Override
    public void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative,
            double fullNumber) {
        switch (reference) {
            case 0:
                mLessonsGapPref.getEditor()
                        .putString("notification_lessonsgap", Integer.toString(number))
                        .commit();
                break;
            case 1:
                mTasksGapPref.getEditor()
                        .putString("notification_tasksgap", Integer.toString(number))
                        .commit();
                break;
            case 2:
                mExamsGapPref.getEditor()
                        .putString("notification_examsgap", Integer.toString(number))
                        .commit();
                break;
            case 3:
                mAutoMuteGapPref.getEditor()
                        .putString("automutegap", Integer.toString(number))
                        .commit();
                break;
            case 4:
                mTasksGapPref.getEditor()
                        .putString("notification_tasksgap2", Integer.toString(number))
                        .commit();
                break;
        }
    }

    /**
     * The stored value is minutes since midnight and defaults to "720", which is 12:00. For
     * example, 450 opens the picker at 450/60 = 7 hours and 450%60 = 30 minutes.
     */
    private void onEmptyTime() {
        SharedPreferences preferences = mEmptyTimePref.getSharedPreferences();
        int daytime = Integer.parseInt(preferences.getString("notification_emptytime", "720"));

        TimePickerDialog dialog = new TimePickerDialog();
        dialog.initialize(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                // Converts the picked time back to minutes, for example 18:45 becomes 18*60+45 =
                // 1125.
                int daytime = hourOfDay * 60 + minute;
                mEmptyTimePref.getSharedPreferences().edit()
                        .putString("notification_emptytime", Integer.toString(daytime))
                        .commit();
            }
        }, daytime / 60, daytime % 60, android.text.format.DateFormat.is24HourFormat(mContext));
        // The dialog uses 24-hour mode when the device setting asks for it.
        dialog.show(getFragmentManager(), "time");
    }

    /**
     * Runs for every key in these preferences, so NoteMuteUtil is re-initialised on any change.
     * The switch listener is removed while the switch is synced, so the sync does not call
     * onCheckedChanged.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateNoteMute();
        mMasterSwitch.setOnCheckedChangeListener(null);
        mMasterSwitch.setChecked(mLessonsPref.isChecked() || mMutePref.isChecked()
                || mTasksPref.isChecked() || mExamsPref.isChecked());
        mMasterSwitch.setOnCheckedChangeListener(this);

        if (key.equals("notification_lessons")) {

        } else if (key.equals("notification_lessonsgap")) {
            setLessonsGapSummary();
        } else if (key.equals("automute")) {

        } else if (key.equals("automutegap")) {
            setAutomuteGapSummary();
        } else if (key.equals("mutemode")) {
            setModeSummary();
        } else if (key.equals("notification_tasks")) {

        } else if (key.equals("notification_tasksgap")) {
            setTasksGapSummary();
        } else if (key.equals("notification_emptytime")) {
            setEmptyTimeSummary();
        } else if (key.equals("notification_tasksgap2")) {
            setTasksGap2Summary();
        } else if (key.equals("notification_exams")) {

        } else if (key.equals("notification_examsgap")) {
            setExamsGapSummary();
        }
    }

    /**
     * Class.toString() yields "class " followed by the class name, unlike the getName() passed
     * from the data settings screen.
     */
    private void updateNoteMute() {
        NoteMuteUtil.initialize(mContext, NoteMuteFragment.class.toString(), true);
    }

    /**
     * Shows "15" when the key is unset. The stored number is inserted into the localised
     * description with String.format.
     */
    private void setLessonsGapSummary() {
        String alarmGap = mLessonsGapPref.getSharedPreferences().getString(
                mLessonsGapPref.getKey(), "15");
        String sum = String.format(getString(R.string.settings__mutenote_lessonsgap_desc), alarmGap);
        mLessonsGapPref.setSummary(sum);
    }

    /**
     * Auto-mute gap defaults to "0" and reuses the lessons-gap description text.
     */
    private void setAutomuteGapSummary() {
        String alarmGap = mAutoMuteGapPref.getSharedPreferences().getString(
                mAutoMuteGapPref.getKey(), "0");
        String sum = String.format(getString(R.string.settings__mutenote_lessonsgap_desc), alarmGap);
        mAutoMuteGapPref.setSummary(sum);
    }

    private void setModeSummary() {
        // getEntry gives the human-readable label that matches the stored list value.
        mModePref.setSummary(mModePref.getEntry());
    }

    private void setTasksGapSummary() {
        String alarmGap = mTasksGapPref.getSharedPreferences().getString(mTasksGapPref.getKey(),
                "15");
        String sum = String.format(getString(R.string.settings__mutenote_tasksgap_desc), alarmGap);
        mTasksGapPref.setSummary(sum);
    }

    private void setEmptyTimeSummary() {
        // Defaults to "720", which TimeUtil renders with the device time format before it is
        // inserted into the description.
        String emptyTime = mEmptyTimePref.getSharedPreferences().getString(mEmptyTimePref.getKey(),
                "720");
        String time = TimeUtil.getTimeString(mFormat, Integer.parseInt(emptyTime));
        String sum = String.format(getString(R.string.settings__mutenote_emptytime_desc), time);
        mEmptyTimePref.setSummary(sum);
    }

    private void setTasksGap2Summary() {
        // Tasks gap2 defaults to "1", and the exams gap below defaults to "7".
        String alarmGap = mTasksGap2Pref.getSharedPreferences().getString(mTasksGap2Pref.getKey(), "1");
        String sum = String.format(getString(R.string.settings__mutenote_tasksgap_desc2), alarmGap);
        mTasksGap2Pref.setSummary(sum);
    }

    private void setExamsGapSummary() {
        String alarmGap = mExamsGapPref.getSharedPreferences().getString(mExamsGapPref.getKey(), "7");
        String sum = String.format(getString(R.string.settings__mutenote_examsgap_desc), alarmGap);
        mExamsGapPref.setSummary(sum);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Any checked option turns the master switch on. Where a checkbox field is null, its
        // stored boolean is read instead, with false as the default.
        if (menu != null) {
            // the master switch is on if any notification or mute option is enabled

            boolean initAnyCheckedVal = false;
            if (mLessonsPref != null) {
                initAnyCheckedVal |= mLessonsPref.isChecked();
            } else {
                initAnyCheckedVal |= PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getBoolean("notification_lessons", false);
            }
            if (mMutePref != null) {
                initAnyCheckedVal |= mMutePref.isChecked();
            } else {
                initAnyCheckedVal |= PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getBoolean("automute", false);
            }
            if (mTasksPref != null) {
                initAnyCheckedVal |= mTasksPref.isChecked();
            } else {
                initAnyCheckedVal |= PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getBoolean("notification_tasks", false);
            }
            if (mExamsPref != null) {
                initAnyCheckedVal |= mExamsPref.isChecked();
            } else {
                initAnyCheckedVal |= PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getBoolean("notification_exams", false);
            }

            // show the master switch in the action bar
            inflater.inflate(R.menu.notemute_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_item_switch);
            // The action view is expanded so the switch is shown in the action bar.
            menuItem.expandActionView();

            // The listener is detached while the initial state is set, so opening the menu does
            // not overwrite the four checkboxes.
            mMasterSwitch = (Switch) menuItem.getActionView();
            mMasterSwitch.setOnCheckedChangeListener(null);
            mMasterSwitch.setChecked(initAnyCheckedVal);
            mMasterSwitch.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Each setChecked persists its checkbox, which fires onSharedPreferenceChanged once per
     * changed checkbox and re-initialises NoteMuteUtil each time.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mLessonsPref.setChecked(isChecked);
        mMutePref.setChecked(isChecked);
        mTasksPref.setChecked(isChecked);
        mExamsPref.setChecked(isChecked);
    }
}
