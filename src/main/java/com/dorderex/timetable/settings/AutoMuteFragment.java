/*
 * Shows the auto-mute settings screen and keeps its summaries and a permission warning in step
 * with the stored preferences. On API 24 and later, a broadcast receiver registered in onCreate
 * and removed in onDestroy re-checks the warning whenever notification policy access changes. The
 * shared-preference listener is attached only between onStart and onStop. Tapping the warning
 * opens the system access settings. Tapping the gap entry opens a 0–120 number picker, and its
 * committed result comes back through onSharedPreferenceChanged, which refreshes the matching
 * summary and calls noteMute.
 */
package com.dorderex.timetable.settings;

import static com.dorderex.timetable.common.numberpicker.NumberPickerDialogFragment.numberPickerDialog;
import static com.dorderex.timetable.data.ProviderCompatHelper.providerCompat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.dorderex.timetable.common.numberpicker.NumberPickerDialogFragment.NumberPickerDialogHandler;
import com.dorderex.timetable.modules.legacy.settings.R;
import com.dorderex.timetable.utils.PermissionUtil;

public class AutoMuteFragment extends PreferenceFragment implements
    OnSharedPreferenceChangeListener, NumberPickerDialogHandler {

  /**
   * Null below API 24, and reset to null in onDestroy, so the null check there unregisters at most
   * once.
   */
  private BroadcastReceiver receiver;

  private CheckBoxPreference autoMute;
  private Preference warning;
  private Preference gap;
  private ListPreference mode;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings_automute);

    autoMute = (CheckBoxPreference) findPreference("automute");
    warning = findPreference("auto_mute_warning");
    gap = findPreference("automutegap");
    mode = (ListPreference) findPreference("mutemode");

    // The receiver only exists on N and later, which matches the version branch in
    // hideOrShowWarning.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          hideOrShowWarning();
        }
      };
      IntentFilter filter = new IntentFilter(
          NotificationManager.ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED);
      getActivity().registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Changes made while the fragment is stopped are not heard, so the three refresh calls below
    // bring the screen up to date on every start.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    hideOrShowWarning();
    setGapSummary();
    setModeSummary();
  }

  @Override
  public void onStop() {
    super.onStop();
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (receiver != null) {
      getActivity().unregisterReceiver(receiver);
      receiver = null;
    }
  }

  @Override
  @SuppressLint("InlinedApi")
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
      Preference preference) {
    if (preference.getKey().equals("auto_mute_warning")) {
      Intent intent = new Intent(
          android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
      // Returning from the settings screen needs no result handling, because onStart or the
      // receiver re-evaluates the warning.
      startActivityForResult(intent, 0);
      return true;
    } else if (preference.getKey().equals("automutegap")) {
      SharedPreferences sharedPrefs = preference.getSharedPreferences();
      // The gap is stored as a string; a stored "15" opens the picker at 15. A non-numeric value
      // would make parseInt throw.
      String gapLengthString = sharedPrefs.getString("automutegap", "0");
      int gapLength = Integer.parseInt(gapLengthString);

      // Request code 0 is what onDialogNumberSet checks to route the picked value back to the gap
      // key.
      numberPickerDialog(gapLength, 0, 120).forTarget(this, 0).show(getFragmentManager(),
          preference.getKey());
      return true;
    }
    return false;
  }

  @Override
  public void onDialogNumberSet(int requestCode, int number) {
    if (requestCode == 0) {
      // Committing through the editor triggers onSharedPreferenceChanged, which updates the gap
      // summary.
      gap.getEditor().putString("automutegap", Integer.toString(number)).commit();
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    if (key.equals("automute")) {
      hideOrShowWarning();
    } else if (key.equals("automutegap")) {
      setGapSummary();
    } else if (key.equals("mutemode")) {
      setModeSummary();
    }
    Activity activity = getActivity();
    // Runs for every changed key, including keys not matched above.
    providerCompat(activity).noteMute(activity, AutoMuteFragment.class.toString(), true);
  }

  /**
   * The warning stays on screen only on N or later, with auto-mute checked and policy access not
   * granted; every other case removes it.
   */
  void hideOrShowWarning() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
      if (autoMute.isChecked()) {
        if (PermissionUtil.hasNotificationPolicyAccess(getActivity())) {
          getPreferenceScreen().removePreference(warning);
        } else {
          getPreferenceScreen().addPreference(warning);
        }
      } else {
        getPreferenceScreen().removePreference(warning);
      }
    } else {
      getPreferenceScreen().removePreference(warning);
    }
  }

  private void setGapSummary() {
    // A stored "10" is inserted into the general_gapsum format string; "0" is the fallback when
    // nothing is stored.
    String gapPrefsVal = gap.getSharedPreferences().getString(gap.getKey(), "0");
    String gapSum = String.format(getString(R.string.general_gapsum), gapPrefsVal);
    gap.setSummary(gapSum);
  }

  private void setModeSummary() {
    // getEntry gives the display label for the current value, not the raw stored value.
    mode.setSummary(mode.getEntry());
  }
}
