/*
 * Edits the lesson count, lesson length, pause, and each lesson's start time, all kept in the
 * default shared preferences, with start times stored as minutes since midnight. Number pickers
 * for count (1–20), length (30–300) and pause (0–180) return through request codes 0–2 to handlers
 * that save the value and, where needed, start CalculateDurations. That task rewrites start times
 * from a given lesson onward in the background and publishes each one to its summary. Tapping a
 * start time opens a TimePickerDialog and recalculates from that lesson. LoadTask reads all twenty
 * stored starts and fills the summaries. Both tasks share mLessonNum and the cached preference
 * array, and mAttached keeps them from touching the UI after onDestroy.
 */
package com.dorderex.timetable.settings;

import static android.text.format.DateFormat.is24HourFormat;
import static com.dorderex.timetable.common.numberpicker.NumberPickerDialogFragment.numberPickerDialog;
import static com.dorderex.timetable.data.PreferenceUtil.DEF_LESSON_VAL;
import static com.dorderex.timetable.data.PreferenceUtil.PREF_LESSON_KEYS;
import static com.dorderex.timetable.data.ProviderCompatHelper.providerCompat;
import static com.dorderex.timetable.utils.TimeUtil.getHour;
import static com.dorderex.timetable.utils.TimeUtil.getMinute;
import static com.dorderex.timetable.utils.TimeUtil.getTimeString;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.dorderex.timetable.common.numberpicker.NumberPickerDialogFragment.NumberPickerDialogHandler;
import com.dorderex.timetable.modules.legacy.settings.R;

import java.text.DateFormat;
import java.util.TimeZone;

public class DurationFragment extends PreferenceFragment implements NumberPickerDialogHandler {

  private SharedPreferences mSharedPrefs;
  /**
   * One slot per key in PREF_LESSON_KEYS, filled on LoadTask's first run; index i holds lesson
   * i+1.
   */
  private final Preference[] mStartPrefs = new Preference[PREF_LESSON_KEYS.length];
  private Preference mNumPref, mLengthPref, mPausePref;
  /**
   * Fixed to UTC so formatted times do not depend on the device's time zone offset.
   */
  private DateFormat mFormat;
  /**
   * True from onCreate until onDestroy; the background tasks check it before updating summaries.
   */
  private boolean mAttached;

  /**
   * Cached copies of the three numeric settings. CalculateDurations reads all three and may lower
   * mLessonNum.
   */
  private int mLessonNum, mLessonLength, mLessonPause;
  private TimetablePreferenceActivity mActivity;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings_duration);

    // The hosting activity must be a TimetablePreferenceActivity, or this cast throws.
    mActivity = (TimetablePreferenceActivity) getActivity();
    mFormat = android.text.format.DateFormat.getTimeFormat(mActivity);
    mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    mNumPref = findPreference("lessonnumb");
    mLengthPref = findPreference("lessonlength");
    mPausePref = findPreference("lessonpause");

    mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

    // Load fields
    mLessonNum = Integer.parseInt(mSharedPrefs.getString("lessonnumb", "15"));
    mLessonLength = Integer.parseInt(mSharedPrefs.getString("lessonlength", "60"));
    mLessonPause = Integer.parseInt(mSharedPrefs.getString("lessonpause", "0"));

    // Set summaries
    mNumPref.setSummary(String.format(getString(R.string.duration_numbersum), mLessonNum));
    mLengthPref.setSummary(String.format(getString(R.string.duration_lengthsum),
        Integer.toString(mLessonLength)));
    mPausePref.setSummary(String.format(getString(R.string.duration_lengthsum),
        Integer.toString(mLessonPause)));

    mAttached = true;

    // Fills the start-time summaries off the main thread, using the cached values just loaded.
    new LoadTask().execute();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // A task still running after destruction sees false here and skips its summary updates.
    mAttached = false;
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    final String key = preference.getKey();
    if (key.equals("lessonnumb")) {
      int curNum = Integer.parseInt(mSharedPrefs.getString(key, "15"));
      numberPickerDialog(curNum, 1, 20).forTarget(this, 0).show(getFragmentManager(),
          preference.getKey());
      return true;
    } else if (key.equals("lessonlength")) {
      int curNum = Integer.parseInt(mSharedPrefs.getString(key, "60"));
      numberPickerDialog(curNum, 30, 300).forTarget(this, 1).show(getFragmentManager(),
          preference.getKey());
      return true;
    } else if (key.equals("lessonpause")) {
      int curNum = Integer.parseInt(mSharedPrefs.getString(key, "0"));
      numberPickerDialog(curNum, 0, 180).forTarget(this, 2).show(getFragmentManager(),
          preference.getKey());
      return true;
    } else {
      // Get current start time of the clicked lesson
      int order = preference.getOrder();
      // The preference's order is used as the index into PREF_LESSON_KEYS, so start-time entries
      // must be ordered 0–19. A stored 540 opens the picker at 540/60 = 9 hours and 540%60 = 0
      // minutes.
      int time = mSharedPrefs.getInt(PREF_LESSON_KEYS[order], DEF_LESSON_VAL[order]);

      // order + 1 converts to the 1-based lesson number that CalculateDurations expects.
      new TimePickerDialog(
          getActivity(),
          (timePickerView, hour, minute) ->
              new CalculateDurations(mActivity).execute(order + 1, hour, minute),
          time / 60, time % 60, is24HourFormat(mActivity)).show();
      return true;
    }
  }

  @Override
  public void onDialogNumberSet(int requestCode, int number) {
    if (requestCode == 0) {
      onNumberChanged(Integer.toString(number), number);
    } else if (requestCode == 1) {
      onLengthChanged(Integer.toString(number), number);
    } else if (requestCode == 2) {
      onPauseChanged(Integer.toString(number), number);
    }
  }

  private void onNumberChanged(String numToSet, int intNum) {

    // Get User input
    int oldLessonNum = mLessonNum;
    mLessonNum = intNum;

    // Update Summary and Save to Preferences
    mNumPref.setSummary(String.format(getString(R.string.duration_numbersum), intNum));
    mSharedPrefs.edit().putString("lessonnumb", numToSet).commit();

    // When the count rises, recalculation starts at the old last lesson so the new lessons follow
    // it. Going from 5 to 7 reruns lesson 5 at its stored start and fills lessons 6 and 7.
    if (mLessonNum > oldLessonNum) { // Reads lessons from shared prefs
      int time = mSharedPrefs.getInt(PREF_LESSON_KEYS[oldLessonNum - 1],
          DEF_LESSON_VAL[oldLessonNum - 1]);
      int hours = getHour(time);
      int minutes = getMinute(time);
      new CalculateDurations(mActivity).execute(oldLessonNum, hours, minutes);
    } else if (mLessonNum < oldLessonNum) { // Updates all summaries
      new LoadTask().execute();
      // The decrease path calls noteMute here; the increase path gets it from
      // CalculateDurations.onPostExecute.
      providerCompat(mActivity).noteMute(mActivity, DurationFragment.class.toString(), true);
    }
  }

  private void onLengthChanged(String lengthToSet, int intLength) {

    // Get User input
    mLessonLength = intLength;

    // Update Summary and Save to Preferences
    mLengthPref.setSummary(String.format(getString(R.string.duration_lengthsum), lengthToSet));
    mSharedPrefs.edit().putString("lessonlength", lengthToSet).commit();

    // A new length shifts every later lesson, so all times are recomputed from lesson 1 at its
    // current start.
    int time = mSharedPrefs.getInt(PREF_LESSON_KEYS[0], DEF_LESSON_VAL[0]);
    int hours = getHour(time);
    int minutes = getMinute(time);
    new CalculateDurations(mActivity).execute(1, hours, minutes);
  }

  private void onPauseChanged(String pauseToSet, int intPause) {

    // Get User input
    mLessonPause = intPause;

    // Update Summary and Save to Preferences
    mPausePref.setSummary(String.format(getString(R.string.duration_lengthsum), pauseToSet));
    mSharedPrefs.edit().putString("lessonpause", pauseToSet).commit();

    // Same as for length: the pause affects every gap, so recalculation starts from lesson 1.
    int time = mSharedPrefs.getInt(PREF_LESSON_KEYS[0], DEF_LESSON_VAL[0]);
    int hours = getHour(time);
    int minutes = getMinute(time);
    new CalculateDurations(mActivity).execute(1, hours, minutes);

  }

  /**
   * Builds all twenty summary strings in the background. The defaults step by 60 minutes from 480,
   * and onPostExecute applies them on the main thread.
   */
  private class LoadTask extends AsyncTask<Void, Void, String[]> {

    @Override
    protected String[] doInBackground(Void... nothing) {

      // Preferences are looked up only on the first run; later runs reuse the filled array.
      if (mStartPrefs[0] == null) {
        for (int i = 0; i < mStartPrefs.length; i++) {
          mStartPrefs[i] = findPreference(PREF_LESSON_KEYS[i]);
        }
      }

      return new String[]{
          getTimeString(mFormat, mSharedPrefs.getInt("lesson1start", 480)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson2start", 540)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson3start", 600)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson4start", 660)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson5start", 720)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson6start", 780)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson7start", 840)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson8start", 900)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson9start", 960)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson10start", 1020)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson11start", 1080)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson12start", 1140)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson13start", 1200)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson14start", 1260)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson15start", 1320)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson16start", 1380)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson17start", 1440)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson18start", 1500)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson19start", 1560)),
          getTimeString(mFormat, mSharedPrefs.getInt("lesson20start", 1620))
      };

    }

    @Override
    protected void onPostExecute(String[] times) {
      for (int i = 0; i < mStartPrefs.length; i++) {
        // Checked on each iteration, so summaries are not touched once the fragment is destroyed.
        if (mAttached) {
          // Lessons beyond the current count are blanked and disabled rather than removed.
          if (i < mLessonNum) {
            mStartPrefs[i].setSummary(String.format(getString(R.string.duration_lessonsum),
                times[i]));
            mStartPrefs[i].setEnabled(true);
          } else {
            mStartPrefs[i].setSummary("");
            mStartPrefs[i].setEnabled(false);
          }
        }
      }
    }
  }

  /**
   * Takes a 1-based lesson, an hour and a minute. It returns null after normal completion, or ""
   * when lessons no longer fit before the first lesson's start and the count was cut.
   */
  private class CalculateDurations extends AsyncTask<Integer, Integer, String> {
    private final Context context;

    public CalculateDurations(Context context) {
      this.context = context;
    }

    @Override
    protected String doInBackground(Integer... args) {

      boolean overnight;
      int firstLessonStart;

      // Get desired time of first hour and check for overnight
      int lesson = args[0];
      int hours = args[1];
      int minutes = args[2];

      // Starting at lesson 1, the new time becomes the reference. Otherwise the run is already
      // overnight if the previous lesson starts earlier than lesson 1, meaning the sequence has
      // passed midnight.
      if (lesson == 1) {
        overnight = false;
        firstLessonStart = hours * 60 + minutes;
      } else {
        firstLessonStart = mSharedPrefs.getInt(PREF_LESSON_KEYS[0], DEF_LESSON_VAL[0]);
        int previousLessonStart = mSharedPrefs.getInt(PREF_LESSON_KEYS[lesson - 1 - 1],
            DEF_LESSON_VAL[lesson - 1 - 1]);
        overnight = previousLessonStart < firstLessonStart;
      }

      // Calculate subsequent lessons and save
      for (int i = lesson; i <= mLessonNum; i++) {

        // On the first pass this is the requested time. Afterwards hours is 0 and minutes holds
        // the running total.
        int time = hours * 60 + minutes;

        // Check for end of day
        if (time >= 1440) {
          // For example, 1400 + 60 length + 0 pause = 1460, which wraps to 20 (00:20) and switches
          // to overnight mode.
          time = time % 1440;
          overnight = true;
        }

        // If overnight check if time works
        if (overnight) {
          // After midnight, a lesson must both start and end before the first lesson. With a first
          // lesson at 480 and a length of 60, a start at 430 ends at 490 ≥ 480, so lessons stop at
          // i-1.
          if (time >= firstLessonStart || time + mLessonLength >= firstLessonStart) {
            // If time fails, exit overnight calculation
            mLessonNum = i - 1;
            mSharedPrefs.edit().putString("lessonnumb", Integer.toString(mLessonNum)).commit();
            return "";
          }
        }

        // Save results
        mSharedPrefs.edit().putInt(PREF_LESSON_KEYS[i - 1], time).commit();
        if (mAttached) {
          // Update display
          publishProgress(time, i);
        }
        hours = 0;
        // The next start is this start plus length plus pause; 480 + 45 + 10 gives 535.
        minutes = time + mLessonLength + mLessonPause;
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... timeAndLesson) {
      final String timeString = getTimeString(mFormat, timeAndLesson[0]);

      String prefVal = String.format(context.getString(R.string.duration_lessonsum), timeString);
      // The second value is the 1-based lesson number, hence the -1 for the array index.
      mStartPrefs[timeAndLesson[1] - 1].setSummary(prefVal);
      mStartPrefs[timeAndLesson[1] - 1].setEnabled(true);
    }

    @Override
    public void onPostExecute(String overnightFix) {
      // Runs whether or not the count was cut.
      providerCompat(context).noteMute(context, DurationFragment.class.toString(), true);
      // Non-null means the overnight check cut the count, so the summary, the start list and a
      // notice must reflect the new count.
      if (overnightFix != null) {
        // Update Number Preference
        mNumPref.setSummary(String.format(context.getString(R.string.duration_numbersum), mLessonNum));

        // Display notification and update displayed starttimes
        new LoadTask().execute();
        // duration_reducednum receives the new count and the count that no longer fit.
        String text = String.format(context.getString(R.string.duration_reducednum),
            mLessonNum, mLessonNum + 1);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
      }
    }
  }
}
