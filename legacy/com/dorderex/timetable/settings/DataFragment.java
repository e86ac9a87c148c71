/*
 * Shows the data settings screen and handles its actions by preference key. While the fragment is
 * started it keeps a Google+ client connected, and the client's callbacks enable the "signout"
 * entry only while a connection is live. Confirmed sign-out clears the account, swaps in a fresh
 * default timetable, resets account and sync keys in the default shared preferences, and then
 * refreshes both widgets and the notification and mute setup. Each delete action asks for
 * confirmation, then runs its provider deletions on a new background thread using the application
 * context.
 */
package com.dorderex.timetable.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.dorderex.timetable.R;
import com.dorderex.timetable.appwidget.TasksUpdateService;
import com.dorderex.timetable.appwidget.TimetableUpdateService;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.model.Timetable;
import com.dorderex.timetable.notemute.NoteMuteUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

import java.util.UUID;

public class DataFragment extends PreferenceFragment {

    /**
     * Default shared preferences for the app. Sign-out removes the account and sync keys here and
     * points "current_timetable" at the new timetable.
     */
    private SharedPreferences mPreferences;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop. Its callbacks decide
     * whether the "signout" entry is enabled.
     */
    private PlusClient mPlusClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_data);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A failed connection leaves "signout" in whatever enabled state it already has, because
        // the failure listener does nothing.
        mPlusClient = new PlusClient.Builder(getActivity(), new GooglePlayServicesClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                findPreference("signout").setEnabled(true);
            }

            @Override
            public void onDisconnected() {
                findPreference("signout").setEnabled(false);

            }
        }, new GooglePlayServicesClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // do nothing
            }
        }).setScopes("https://www.googleapis.com/auth/userinfo.email",
                "https://www.googleapis.com/auth/userinfo.profile").build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pairs with disconnect in onStop, so the client is connected only while the fragment is
        // started.
        mPlusClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();

        mPlusClient.disconnect();
    }

    /**
     * Returns true for every click, including keys not listed below, so these clicks are never
     * passed to the superclass.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if (key.equals("forcesync")) {
            forceSync();
        } else if (key.equals("signout")) {
            signOut();
        } else if (key.equals("dellessons")) {
            onDeleteLessonClick();
        } else if (key.equals("deltasks")) {
            onDeleteTaskClick();
        } else if (key.equals("delholidays")) {
            onDeleteHolidayClick();
        }

        return true;
    }

    private void forceSync() {
    }

    /**
     * Only the positive button does any work. "No" just closes the dialog and changes nothing.
     */
    private void signOut() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings__account_signout)
                .setMessage(R.string.settings__account_signout_desc)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The account is cleared only over a live connection. When not connected,
                        // the local reset below still runs in full.
                        if (mPlusClient.isConnected()) {
                            mPlusClient.clearDefaultAccount();
                            mPlusClient.disconnect();
                        }
                        // Existing timetables are hidden rather than deleted. A new one with a
                        // random UUID and the default name is created and made current, so a
                        // current timetable exists after sign-out.
                        TimetableProviderCUD.hideTimetables(getActivity());

                        Timetable timetable = new Timetable();
                        timetable.setId(UUID.randomUUID().toString());
                        timetable.setName(getString(R.string.timetable__default_name));

                        TimetableProviderCUD.createTimetable(getActivity(), timetable);

                        // commit writes synchronously, so these changes are stored before the
                        // widget and NoteMuteUtil updates below read them.
                        mPreferences.edit()
                                .remove("accountname")
                                .remove("gcm")
                                .remove("timetable_sync_v2_sync_logs")
                                .remove("timetable_sync_v2_updated_min")
                                .putString("current_timetable", timetable.getId())
                                .commit();
                        // Disabled directly here because the client was disconnected, or was never
                        // connected, just above.
                        findPreference("signout").setEnabled(false);

                        TimetableUpdateService.updateWidget(getActivity());
                        TasksUpdateService.updateWidget(getActivity());

                        // Re-initialised last, after the timetable switch and preference reset,
                        // passing this class's name and true.
                        NoteMuteUtil.initialize(getActivity(), DataFragment.class.getName(), true);
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    private void onDeleteLessonClick() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.settings__data_dellessons);
        alertBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertBuilder.setMessage(R.string.settings__data_dellessons_desc).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The application context is captured because the worker thread and the toast can
                // outlive this dialog and activity.
                final Context context = getActivity().getApplicationContext();
                Toast.makeText(context, R.string.settings__data_dellessons_start, Toast.LENGTH_SHORT).show();

                // Lessons are deleted before subjects on an unmanaged thread. Nothing reports
                // completion back to the UI beyond the starting toast.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TimetableProviderCUD.deleteAllLessons(context);
                        TimetableProviderCUD.deleteAllSubjects(context);
                    }
                }).start();
            }
        });
        alertBuilder.show();
    }

    private void onDeleteTaskClick() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.settings__data_deltasks);
        alertBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertBuilder.setMessage(R.string.settings__data_deltasks_desc).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Same pattern as lesson deletion: the application context is kept for the toast
                // and the worker thread.
                final Context context = getActivity().getApplicationContext();
                Toast.makeText(context, R.string.settings__data_deltasks_start, Toast.LENGTH_SHORT).show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TimetableProviderCUD.deleteAllTasks(context);
                    }
                }).start();
            }
        });
        alertBuilder.show();
    }

    private void onDeleteHolidayClick() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.settings__data_delholidays);
        alertBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertBuilder.setMessage(R.string.settings__data_delholidays_desc).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The holiday deletion runs off the main thread with no completion callback.
                final Context context = getActivity().getApplicationContext();
                Toast.makeText(context, R.string.settings__data_delholidays_start, Toast.LENGTH_SHORT).show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TimetableProviderCUD.deleteAllHolidays(context);
                    }
                }).start();
            }
        });
        alertBuilder.show();
    }
}
