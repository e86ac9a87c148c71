/*
 * Presents the notification settings for lessons, tasks and exams, with numeric gap values edited
 * in a number-picker dialog and an empty time edited in a time picker as minutes after midnight.
 * Clicking those rows opens the dialogs, whose results are committed to SharedPreferences. The
 * commit reaches onSharedPreferenceChanged, which calls noteMute with restart true, resyncs the
 * action-bar master switch and refreshes the matching summary. The master switch is on when any of
 * the three checkboxes is on, and toggling it sets all three.
 */
package com.dorderex.timetable.settings;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.dorderex.timetable.common.numberpicker.NumberPickerDialogFragment;
import com.dorderex.timetable.data.ProviderCompatHelper;
import com.dorderex.timetable.modules.legacy.settings.R;
import com.dorderex.timetable.utils.TimeUtil;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * Implements the number-picker callback so dialogs created with forTarget(this, code) report back
 * through onDialogNumberSet.
 */
public class NotificationFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener,
        NumberPickerDialogFragment.NumberPickerDialogHandler {
    /**
     * Application context, used for the time format, the 24-hour check and provider calls.
     */
    private Context mContext;
    /**
     * System time format with its zone set to UTC, so the empty-time summary does not shift with
     * the device's time zone.
     */
    private DateFormat mFormat;
    
    private CheckBoxPreference mLessonsPref;
    private CheckBoxPreference mTasksPref;
    private CheckBoxPreference mExamsPref;
    private Preference mLessonsGapPref;
    private Preference mTasksGapPref;
    private Preference mEmptyTimePref;
    private Preference mTasksGap2Pref;
    private Preference mExamsGapPref;

    /**
     * Action view of the master-switch menu item, assigned only in onCreateOptionsMenu;
     * onSharedPreferenceChanged uses it without a null check, so it expects the menu to exist
     * first.
     */
    private SwitchCompat mMasterSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        mFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The findPreference lookups below resolve only after this XML has been added.
        addPreferencesFromResource(R.xml.settings_notitifcations);

        mLessonsPref = (CheckBoxPreference) findPreference("notification_lessons");
        mLessonsGapPref = findPreference("notification_lessonsgap");
        mTasksPref = (CheckBoxPreference) findPreference("notification_tasks");
        mTasksGapPref = findPreference("notification_tasksgap");
        mEmptyTimePref = findPreference("notification_emptytime");
        mTasksGap2Pref = findPreference("notification_tasksgap2");
        mExamsPref = (CheckBoxPreference) findPreference("notification_exams");
        mExamsGapPref = findPreference("notification_examsgap");
        
        // Without this onCreateOptionsMenu is not called and the master switch is never created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        setLessonsGapSummary();
        setTasksGapSummary();
        setEmptyTimeSummary();
        setTasksGap2Summary();
        setExamsGapSummary();
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Each gap row opens a picker seeded with the stored value, bounded by a min/max pair and
     * tagged with a request code that onDialogNumberSet maps back to the key. Returning true marks
     * the click as handled, and any other row falls through to the default handling.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        final String key = preference.getKey();
        
        if (key.equals("notification_lessonsgap")) {
            NumberPickerDialogFragment
                    .numberPickerDialog(Integer.parseInt(preference.getSharedPreferences()
                                    .getString("notification_lessonsgap", "15")), 0, 120)
                    .forTarget(this, 1)
                    .show(getFragmentManager(), key);
            
        } else if (key.equals("notification_tasksgap")) {
            // Unlike the lessons gap, whose minimum is 0, this picker starts at 5.
            NumberPickerDialogFragment
                    .numberPickerDialog(Integer.parseInt(preference.getSharedPreferences()
                                    .getString("notification_tasksgap", "15")), 5, 120)
                    .forTarget(this, 2)
                    .show(getFragmentManager(), key);

        } else if (key.equals("notification_tasksgap2")) {
            NumberPickerDialogFragment
                    .numberPickerDialog(Integer.parseInt(preference.getSharedPreferences()
                                    .getString("notification_tasksgap2", "1")), 1, 60)
                    .forTarget(this, 3)
                    .show(getFragmentManager(), key);

        } else if (key.equals("notification_examsgap")) {
            NumberPickerDialogFragment
                    .numberPickerDialog(Integer.parseInt(preference.getSharedPreferences()
                                    .getString("notification_examsgap", "7")), 1, 60)
                    .forTarget(this, 4)
                    .show(getFragmentManager(), key);

        } else if (key.equals("notification_emptytime")) {
            onEmptyTime();
        } else {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return true;
    }
    
    @Override
    public void onDialogNumberSet(int requestCode, int number) {
        // Codes 1 to 4 match those given in onPreferenceTreeClick, and any other code is ignored;
        // each commit reaches onSharedPreferenceChanged, which updates the summary and
        // notifications.
        switch (requestCode) {
            case 1:
                mLessonsGapPref.getEditor().putString("notification_lessonsgap",
                        Integer.toString(number)).commit();
                break;
            case 2:
                mTasksGapPref.getEditor().putString("notification_tasksgap",
                        Integer.toString(number)).commit();
                break;
            case 3:
                mTasksGapPref.getEditor().putString("notification_tasksgap2",
                        Integer.toString(number)).commit();
                break;
            case 4:
                mExamsGapPref.getEditor().putString("notification_examsgap",
                        Integer.toString(number)).commit();
                break;
        }
    }


    /**
     * The stored value counts minutes after midnight (default 720, which is 12:00) and is split
     * into hour and minute for the picker, then recombined on confirm; picking 7:30 stores "450".
     * The 24-hour mode follows the system setting.
     */
    private void onEmptyTime() {
        final String key = mEmptyTimePref.getKey();
        int time = Integer.parseInt(mEmptyTimePref.getSharedPreferences().getString(key, "720"));
        new TimePickerDialog(getActivity(), (view, hourOfDay, minute) ->
                        mEmptyTimePref.getSharedPreferences().edit().putString(key,
                                        Integer.toString(hourOfDay * 60 + minute)).commit(),
                time / 60, time % 60, android.text.format.DateFormat.is24HourFormat(mContext)).show();
    }

    /**
     * Every change, whatever the key, reaches noteMute with restart true. That is why the
     * checkbox keys need no branch of their own below.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // update notifications
        updateNotifications();

        // update master switch
        mMasterSwitch.setOnCheckedChangeListener(null);
        // The listener is detached around setChecked so this sync does not run onCheckedChanged,
        // which would force all three checkboxes to the switch state; turning on only lessons must
        // leave tasks and exams off.
        mMasterSwitch.setChecked(
                mLessonsPref.isChecked() || mTasksPref.isChecked() || mExamsPref.isChecked());
        mMasterSwitch.setOnCheckedChangeListener(this);

        // Only keys with a summary of their own need work here; any other key gets only the shared
        // steps above.
        if (key.equals("notification_lessons")) {
            // nothing, done at top

        } else if (key.equals("notification_lessonsgap")) {
            setLessonsGapSummary();

        } else if (key.equals("notification_tasks")) {
            // nothing, done at top

        } else if (key.equals("notification_tasksgap")) {
            setTasksGapSummary();

        } else if (key.equals("notification_emptytime")) {
            setEmptyTimeSummary();

        } else if (key.equals("notification_tasksgap2")) {
            setTasksGap2Summary();

        } else if (key.equals("notification_exams")) {
            // nothing, done at top

        } else if (key.equals("notification_examsgap")) {
            setExamsGapSummary();

        } 
    }

    /**
     * origin is this class's toString() text, and this fragment always passes restart true.
     */
    private void updateNotifications() {
        final String origin = NotificationFragment.class.toString();
        ProviderCompatHelper.providerCompat(mContext).noteMute(mContext, origin, true);
    }

    /**
     * Each gap summary formats the stored string unparsed, using the same default as the matching
     * picker.
     */
    private void setLessonsGapSummary() {
        String gap = mLessonsGapPref.getSharedPreferences().getString(mLessonsGapPref.getKey(), "15");
        String summary = String.format(getString(R.string.general_gapsum), gap);
        mLessonsGapPref.setSummary(summary);
    }

    private void setTasksGapSummary() {
        String gap = mTasksGapPref.getSharedPreferences().getString(mTasksGapPref.getKey(), "15");
        String summary = String.format(getString(R.string.general_tasksgapsum), gap);
        mTasksGapPref.setSummary(summary);
    }

    /**
     * Unlike the gap summaries, this one parses the minute count and renders it as a clock time
     * through mFormat.
     */
    private void setEmptyTimeSummary() {
        String time = mEmptyTimePref.getSharedPreferences().getString(mEmptyTimePref.getKey(), "720");
        String timeString = TimeUtil.getTimeString(mFormat, Integer.parseInt(time));
        String summary = String.format(getString(R.string.general_emptytimesum), timeString);
        mEmptyTimePref.setSummary(summary);
    }

    private void setTasksGap2Summary() {
        String gap = mTasksGap2Pref.getSharedPreferences().getString(mTasksGap2Pref.getKey(), "1");
        String summary = String.format(getString(R.string.general_tasksgapsum2), gap);
        mTasksGap2Pref.setSummary(summary);
    }

    private void setExamsGapSummary() {
        String gap = mExamsGapPref.getSharedPreferences().getString(mExamsGapPref.getKey(), "7");
        String summary = String.format(getString(R.string.general_examsgapsum), gap);
        mExamsGapPref.setSummary(summary);
    }

    /**
     * Reads each checkbox when its field is set, otherwise the default SharedPreferences with
     * false as fallback; the switch starts on when any of the three is on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (menu != null) {
            boolean checked = false;
            checked |= (mLessonsPref != null) ? mLessonsPref.isChecked() : PreferenceManager
                    .getDefaultSharedPreferences(mContext).getBoolean("notification_lessons", false);
            checked |= (mTasksPref != null) ? mTasksPref.isChecked() : PreferenceManager.
                    getDefaultSharedPreferences(mContext).getBoolean("notification_tasks", false);
            checked |= (mExamsPref != null) ? mExamsPref.isChecked() : PreferenceManager
                    .getDefaultSharedPreferences(mContext).getBoolean("notification_exams", false);

            inflater.inflate(R.menu.settings_notifications, menu);
            MenuItem item = menu.findItem(R.id.notifications_masterswitch);
            // Expands the item so its action view, the switch, is shown expanded and can be
            // fetched below.
            item.expandActionView();
            
            mMasterSwitch = (SwitchCompat) item.getActionView();
            // The listener is cleared while the initial state is set so building the menu does not
            // overwrite the three checkboxes.
            mMasterSwitch.setOnCheckedChangeListener(null);
            mMasterSwitch.setChecked(checked);
            mMasterSwitch.setOnCheckedChangeListener(this);
        }
    }

    /**
     * CheckBoxPreference.setChecked persists each value, so every checkbox that actually changes
     * arrives at onSharedPreferenceChanged and triggers noteMute and the switch resync.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mLessonsPref.setChecked(isChecked);
        mTasksPref.setChecked(isChecked);
        mExamsPref.setChecked(isChecked);
    }
}
