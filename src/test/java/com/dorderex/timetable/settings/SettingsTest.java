/*
 * Tests the settings screens hosted by TimetablePreferenceActivity under Robolectric. open starts
 * the activity showing a single preference fragment without the header list. Tests then change
 * values through ListPreference.setValue or through simulated row taps, number-picker keys and
 * time-picker buttons. Results are read back from the default SharedPreferences, summaries,
 * broadcast intents, scheduled alarms, toasts and started intents. setUp makes AsyncTasks run
 * inline and creates the database first. tearDown closes the open activity and resets the
 * process-wide night mode. Most steps end with idle because their results are delivered on the
 * main looper.
 */
package com.dorderex.timetable.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.dorderex.timetable.data.PreferenceUtil;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.modules.legacy.settings.R;
import com.dorderex.timetable.utils.TimeUtil;

import io.fabric.sdk.android.services.common.IdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by open and used by tearDown. A test that closes its activity itself sets this to null,
     * so tearDown skips it.
     */
    private ActivityController<TimetablePreferenceActivity> controller;
    /**
     * Used by the helpers that look up dialog fragments and read started activities.
     */
    private TimetablePreferenceActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the screens' async tasks run at once; their results still go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the database exists before a screen listens, as after the app's start
        TimetableProviderQueries.getLessonCount(app, "");
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run in lifecycle order.
        if (controller != null) controller.pause().stop().destroy();
        // Night mode is a static setting of AppCompatDelegate, so the theme test would otherwise
        // affect later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    // --- job 1: general ---

    @Test
    public void generalStoresChoicesRefreshesWidgetsAndAppliesTheme() {
        PreferenceFragment f = open(GeneralFragment.class);

        // days: the first day follows the enabled days, and one day is always kept
        MultiSelectListPreference days = (MultiSelectListPreference) f.findPreference("enableddays");
        // Enabling days 3 and 5 moves the first day to 3. Emptying the set stores {"1"} and resets
        // the first day to 1.
        days.setValues(new HashSet<>(Arrays.asList("3", "5")));
        assertEquals("3", prefs.getString("firstdayofweek", null));
        days.setValues(new HashSet<>());
        assertEquals(Collections.singleton("1"), prefs.getStringSet("enableddays", null));
        assertEquals("1", prefs.getString("firstdayofweek", null));

        // week cycle and current week
        ((ListPreference) f.findPreference("weekcycle")).setValue("2");
        // The current-week list has one entry per week of the cycle: 2 after a two-week cycle is
        // chosen.
        ListPreference week = (ListPreference) f.findPreference("currentweek");
        assertEquals(2, week.getEntries().length);
        week.setValue(week.getEntryValues()[1].toString());
        assertEquals("2", prefs.getString("weekcycle", null));
        // The stored current week depends on today's date, so only its presence is checked.
        assertNotNull(prefs.getString("currentweek", null));

        // start view and third lines
        ((ListPreference) f.findPreference("defaulstarttview")).setValue("3");
        ((ListPreference) f.findPreference("thirdinfo")).setValue("teacher");
        ((ListPreference) f.findPreference("taskthirdinfo")).setValue("type");
        // The key "defaulstarttview" is used exactly as the screens store it.
        assertEquals("3", prefs.getString("defaulstarttview", null));
        assertEquals("teacher", prefs.getString("thirdinfo", null));
        assertEquals("type", prefs.getString("taskthirdinfo", null));

        // widget theme and transparency refresh every widget
        shadowOf(app).clearBroadcastIntents();
        ((ListPreference) f.findPreference("themewidget")).setValue("dark");
        ((ListPreference) f.findPreference("themewidget_transparency")).setValue("50");
        // Broadcasts were cleared above, so only the two changes count. Each change sends one
        // update per provider, giving 2 per provider.
        assertEquals("50", prefs.getString("themewidget_transparency", null));
        assertEquals(2, widgetUpdates("com.dorderex.timetable.appwidget.TasksWidgetProvider"));
        assertEquals(2, widgetUpdates("com.dorderex.timetable.appwidget.SmallTimetableWidgetProvider"));

        // the app theme applies at once
        ((ListPreference) f.findPreference("theme")).setValue("dark");
        // Idle lets the mode change reach the activity, whose configuration then reports night
        // mode.
        idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                controller.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    // --- job 2: notifications ---

    @Test
    public void notificationsSwitchesLeadTimesAndEmptyTimeReArmAlarms() {
        NotificationFragment f = open(NotificationFragment.class);

        // the master switch sets all three and starts the alarm chain
        SwitchCompat master = (SwitchCompat) shadowOf(activity).getOptionsMenu()
                .findItem(R.id.notifications_masterswitch).getActionView();
        // The master switch is the action view of an options-menu item. It starts unchecked while
        // all three notification preferences are off.
        assertFalse(master.isChecked());
        master.setChecked(true);
        idle();
        assertTrue(prefs.getBoolean("notification_lessons", false));
        assertTrue(prefs.getBoolean("notification_tasks", false));
        assertTrue(prefs.getBoolean("notification_exams", false));
        // Turning the switch on arms the taskexam alarm, which starts the receiver's chain.
        assertNotNull(alarm("taskexam"));

        // one switch off keeps the master switch on; all off turns it off
        click(f, "notification_lessons");
        // The tap toggles the stored value. Tasks and exams stay on, so the master switch stays
        // checked.
        assertFalse(prefs.getBoolean("notification_lessons", true));
        assertTrue(master.isChecked());

        // lead time through the number picker; out of range keeps "set" disabled
        click(f, "notification_lessonsgap");
        Dialog picker = pickerDialog("notification_lessonsgap");
        // Typing 1, 3, 0 gives 130, above the maximum of 120. Confirm is disabled and the error
        // text names the maximum.
        type(picker, 1, 3, 0);
        View set = picker.findViewById(R.id.number_picker_dialog_confirm);
        assertFalse(set.isEnabled());
        assertEquals(app.getString(R.string.number_picker_max, 120),
                ((TextView) picker.findViewById(R.id.number_picker_error)).getText().toString());
        // Delete drops the last digit, leaving 13, which is in range, so confirm enables. The
        // value is stored as the string "13" and shown in the summary.
        picker.findViewById(R.id.number_picker_delete).performClick();
        assertTrue(set.isEnabled());
        set.performClick();
        idle();
        assertEquals("13", prefs.getString("notification_lessonsgap", null));
        assertEquals(app.getString(R.string.general_gapsum, "13"),
                f.findPreference("notification_lessonsgap").getSummary().toString());

        // empty-day time through the time picker re-arms the task alarm at that time
        click(f, "notification_emptytime");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 9:30 is stored as a string of minutes of the day, 9 × 60 + 30 = 570, and the taskexam
        // alarm moves to 9:30 local time.
        assertEquals("570", prefs.getString("notification_emptytime", null));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm("taskexam").getTriggerAtMs());
        assertEquals(570, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }

    // --- job 3: auto-mute ---

    @Test
    public void autoMuteToggleWarningGapAndMode() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Without Do Not Disturb access, the warning row is absent while auto-mute is off.
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        AutoMuteFragment f = open(AutoMuteFragment.class);
        assertNull(f.findPreference("auto_mute_warning"));

        // The tap stores automute as true, arms the taskexam alarm and adds the warning row.
        click(f, "automute");
        assertTrue(prefs.getBoolean("automute", false));
        assertNotNull(alarm("taskexam"));
        Preference warning = f.findPreference("auto_mute_warning");
        assertNotNull(warning);
        click(f, "auto_mute_warning");
        // Tapping the warning opens the system screen for Do Not Disturb access.
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // access granted in system settings hides the warning
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // The screen listens for the access-changed broadcast and removes the warning once access
        // is granted.
        app.sendBroadcast(new Intent(NotificationManager.ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED));
        idle();
        assertNull(f.findPreference("auto_mute_warning"));

        click(f, "automutegap");
        Dialog picker = pickerDialog("automutegap");
        // A single 5, stored as "5" once confirmed.
        type(picker, 5);
        picker.findViewById(R.id.number_picker_dialog_confirm).performClick();
        idle();
        assertEquals("5", prefs.getString("automutegap", null));

        ListPreference mode = (ListPreference) f.findPreference("mutemode");
        mode.setValue("vibrate");
        assertEquals("vibrate", prefs.getString("mutemode", null));
        // The summary shows the label of the chosen mode.
        assertEquals(app.getString(R.string.general_mutemode_vibrate), mode.getSummary().toString());
    }

    // --- job 4: duration ---

    @Test
    public void durationNumberLengthPauseAndStartRecompute() {
        DurationFragment f = open(DurationFragment.class);

        // Lesson length 45 and pause 10: lesson 1 starts at 480 (8:00), so lesson 2 starts at 480
        // + 45 + 10 = 535.
        setNumber(f, "lessonlength", 4, 5);
        setNumber(f, "lessonpause", 1, 0);
        assertEquals("45", prefs.getString("lessonlength", null));
        assertEquals("10", prefs.getString("lessonpause", null));
        assertEquals(480 + 55, prefs.getInt("lesson2start", 0));

        // With five lessons, the start rows up to lesson 5 stay enabled and lesson 6's row is
        // disabled.
        setNumber(f, "lessonnumb", 5);
        assertEquals("5", prefs.getString("lessonnumb", null));
        assertTrue(f.findPreference("lesson5start").isEnabled());
        assertFalse(f.findPreference("lesson6start").isEnabled());

        // picking lesson 3's start moves the later ones
        pickTime(f, "lesson3start", 10, 0);
        // 10:00 is 600. Each later start adds 45 + 10, giving 655 and 710, while lesson 2 comes
        // earlier and keeps 535.
        assertEquals(600, prefs.getInt("lesson3start", 0));
        assertEquals(655, prefs.getInt("lesson4start", 0));
        assertEquals(710, prefs.getInt("lesson5start", 0));
        assertEquals(480 + 55, prefs.getInt("lesson2start", 0));
    }

    @Test
    public void durationLessonsPastMidnightShrinkTheCountWithAToast() {
        DurationFragment f = open(DurationFragment.class);

        // 15 lessons of 60 minutes from 22:00: lessons 5 to 11 run 0:00 to 7:00, lesson 12 would
        // end at lesson 1's start (8:00)
        pickTime(f, "lesson3start", 22, 0);
        // Lesson 5 wraps to 0, midnight. The count drops to 11, and the toast is formatted with 11
        // and 12.
        assertEquals(0, prefs.getInt("lesson5start", -1));
        assertEquals("11", prefs.getString("lessonnumb", null));
        assertEquals(app.getString(R.string.duration_reducednum, 11, 12), ShadowToast.getTextOfLatestToast());
        // Once the count is 11, lesson 12's start row is disabled.
        assertFalse(f.findPreference("lesson12start").isEnabled());
    }

    // The recalculation finishes after the screen has closed: the count still shrinks, with the
    // toast, and nothing throws.
    @Test
    public void durationRecalculationEndingAfterTheScreenClosesStillWarns() {
        DurationFragment f = open(DurationFragment.class);
        click(f, "lesson3start");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(22, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity is closed before idle, so the recalculation's result arrives with no
        // screen. controller is cleared so tearDown does not close it again.
        controller.pause().stop().destroy();
        controller = null;
        idle();
        assertEquals("11", prefs.getString("lessonnumb", null));
        assertEquals(app.getString(R.string.duration_reducednum, 11, 12), ShadowToast.getTextOfLatestToast());
    }

    // A digit typed as soon as the picker opens stays shown after the empty field's delayed
    // clearing.
    @Test
    public void numberPickerShowsADigitTypedRightAfterOpening() {
        DurationFragment f = open(DurationFragment.class);
        click(f, "lessonlength");
        Dialog picker = pickerDialog("lessonlength");
        type(picker, 5);
        // 200 ms of looper time runs the delayed clearing; the 5 typed before it must still be
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("5", ((TextView) picker.findViewById(R.id.number_picker_number)).getText().toString());
    }

    // --- job 5: privacy ---

    @Test
    public void privacyShowsIdLinksEmailAndTogglesWithRestartToast() {
        PrivacyFragment f = open(PrivacyFragment.class);

        // Expected value from IdManager for this package; the summary must show the same
        // identifier.
        String id = new IdManager(app, app.getPackageName(), null, Collections.emptyList())
                .getAppInstallIdentifier();
        assertEquals(id, f.findPreference("privacy_installationid").getSummary().toString());

        click(f, "privacy_policy");
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // The policy row opens its link string as a VIEW intent.
        assertEquals(app.getString(R.string.link_privacy), policy.getDataString());

        click(f, "privacy_contact");
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The contact row sends a SENDTO intent whose scheme-specific part is the privacy address
        // resource.
        assertEquals(app.getString(R.string.email_privacy), email.getData().getSchemeSpecificPart());

        // both toggles default to on, as the app reads them
        assertTrue(((CheckBoxPreference) f.findPreference("privacy_crashlytics")).isChecked());
        // Both toggles read as checked even though nothing was stored before.
        assertTrue(((CheckBoxPreference) f.findPreference("privacy_answers")).isChecked());
        // Turning answers off stores false and shows the restart toast.
        click(f, "privacy_answers");
        assertFalse(prefs.getBoolean("privacy_answers", true));
        assertEquals(app.getString(R.string.privacy_restart), ShadowToast.getTextOfLatestToast());
    }

    // --- job 6: about ---

    @Test
    public void aboutOpensLinksAndEmails() {
        AboutFragment f = open(AboutFragment.class);

        click(f, "about_blog");
        Intent blog = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals(app.getString(R.string.link_blog), blog.getDataString());

        click(f, "about_feedback");
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals(app.getString(R.string.email_support), feedback.getData().getSchemeSpecificPart());

        // The recommend row wraps its share intent in a chooser, so the subject is read from the
        // wrapped intent.
        click(f, "about_rec");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent rec = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.about_recommendsubject), rec.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // --- rules ---

    @Test
    public void sendEmailWithoutEmailAppShowsToast() {
        open(AboutFragment.class);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, as on a device without an email app. sendEmail must turn that into
        // the toast.
        shadowOf(app).checkActivities(true);
        AboutFragment.sendEmail(activity, "a@b.c", null, null, null);
        assertEquals(app.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hostListsSixHeadersAndRefusesOtherFragments() {
        // Built without extras, so the header list is shown.
        controller = Robolectric.buildActivity(TimetablePreferenceActivity.class).setup();
        activity = controller.get();
        ListAdapter headers = activity.getListView().getAdapter();
        assertEquals(6, headers.getCount());
        // Index 5, the last of the six headers, is the About screen.
        assertEquals(AboutFragment.class.getName(), ((PreferenceActivity.Header) headers.getItem(5)).fragment);
        assertTrue(activity.isValidFragment(GeneralFragment.class.getName()));
        // The screen's own fragment classes are accepted and a plain Fragment is refused.
        assertFalse(activity.isValidFragment(Fragment.class.getName()));
    }

    @Test
    public void shrinkingCycleClampsWeekAndWeekLabelNBecomesCurrentWeekN() {
        // Cycle 4 with week 3 stored. Shrinking the cycle to 2 clamps the stored week to "2" and
        // the list to two entries.
        prefs.edit().putString("weekcycle", "4").putString("currentweek", "3").commit();
        PreferenceFragment f = open(GeneralFragment.class);
        ListPreference week = (ListPreference) f.findPreference("currentweek");

        ((ListPreference) f.findPreference("weekcycle")).setValue("2");
        assertEquals("2", prefs.getString("currentweek", null));
        assertEquals(2, week.getEntries().length);

        // Picking the second entry, week 2's label, must make today week 2 of the two-week cycle
        // when computed as the app does.
        week.setValue(week.getEntryValues()[1].toString());
        assertEquals(2, TimeUtil.getWeek(TimeUtil.getUTCCalendar(), "2",
                prefs.getString("currentweek", null), Integer.parseInt(PreferenceUtil.DEF_FIRSTDAY)));
    }

    // Three weeks, week 1 stored and today computed as week 1: "Week B" makes this week B. A zone
    // whole weeks ahead moves today into such a week.
    @Test
    public void threeWeekCycleChoosingWeekBMakesThisWeekB() {
        prefs.edit().putString("weekcycle", "3").commit();
        TimeZone zone = TimeZone.getDefault();
        try {
            // Each pass moves the default zone one more whole week ahead (raw offset weeks ×
            // 604,800,000 ms) until today computes as week 1 with "1" stored. No pass runs if that
            // already holds.
            for (int weeks = 1; week("1") != 1; weeks++) {
                TimeZone.setDefault(new SimpleTimeZone(weeks * 7 * 24 * 3600000, "weeks ahead"));
            }
            ListPreference week = (ListPreference) open(GeneralFragment.class).findPreference("currentweek");
            // The second entry, week B, must then make today week 2.
            week.setValue(week.getEntryValues()[1].toString());
            assertEquals(2, week(prefs.getString("currentweek", null)));
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    // --- helpers ---

    private static int week(String stored) {
        // Today's week in a three-week cycle for the given stored value, using the default first
        // day.
        return TimeUtil.getWeek(TimeUtil.getUTCCalendar(), "3", stored,
                Integer.parseInt(PreferenceUtil.DEF_FIRSTDAY));
    }

    @SuppressWarnings("unchecked")
    private <T extends PreferenceFragment> T open(Class<T> fragment) {
        // EXTRA_SHOW_FRAGMENT together with EXTRA_NO_HEADERS opens that one screen directly.
        Intent intent = new Intent(app, TimetablePreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        controller = Robolectric.buildActivity(TimetablePreferenceActivity.class, intent).setup();
        activity = controller.get();
        // Idle lets the fragment transaction and the screen's loading finish before the lookup.
        idle();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) return (T) f;
        }
        // Fails when the activity holds no fragment of the requested class.
        throw new AssertionError("no " + fragment.getSimpleName());
    }

    /** Clicks the row of the preference with this key, as a tap in the list does. */
    private void click(PreferenceFragment f, String key) {
        Preference pref = f.findPreference(key);
        ListView list = f.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // The adapter index is the preference's position. ListView positions count header views
        // first, so their number is added for performItemClick.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                // Lets the click and any dialog, write or alarm it starts settle before returning.
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private Dialog pickerDialog(String tag) {
        // The dialog fragment is shown by a transaction, so idle comes first. Its tag is the
        // preference key.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return dialog.getDialog();
    }

    /**
     * Indexed by digit, so KEYS[d] is the key for d.
     */
    private static final int[] KEYS = {R.id.number_picker_key_0, R.id.number_picker_key_1,
            R.id.number_picker_key_2, R.id.number_picker_key_3, R.id.number_picker_key_4,
            R.id.number_picker_key_5, R.id.number_picker_key_6, R.id.number_picker_key_7,
            R.id.number_picker_key_8, R.id.number_picker_key_9};

    private void type(Dialog picker, int... digits) {
        for (int d : digits) picker.findViewById(KEYS[d]).performClick();
    }

    private void setNumber(PreferenceFragment f, String key, int... digits) {
        click(f, key);
        Dialog picker = pickerDialog(key);
        type(picker, digits);
        // Confirm, then idle, so the value is stored before the caller's assertions.
        picker.findViewById(R.id.number_picker_dialog_confirm).performClick();
        idle();
    }

    private void pickTime(PreferenceFragment f, String key, int hour, int minute) {
        click(f, key);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        // The positive button delivers the picked time to the dialog's listener.
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Counts every recorded broadcast naming this provider, so callers clear broadcasts first to
     * count only recent updates.
     */
    private int widgetUpdates(String provider) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (provider.equals(i.getStringExtra("timetable.EXTRA_WIDGET_PROVIDER"))) n++;
        }
        return n;
    }

    /**
     * Returns null when no alarm carries the action, so callers assert on the result themselves.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    /**
     * Runs everything queued on the main looper, where the screens deliver async results and
     * broadcasts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
