/*
 * Shows a consent dialog that cannot be cancelled, whose checkbox sets both privacy preferences
 * through optIn. Either button records the choice. The neutral button then opens the settings
 * screen at the privacy page.
 */
package com.dorderex.timetable.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.dorderex.timetable.R;
import com.dorderex.timetable.integrations.FabricAppInitializer;
import com.dorderex.timetable.settings.PrivacyFragment;
import com.dorderex.timetable.settings.SettingsActivity;

public class OptInFragment extends DialogFragment {

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.opt_in, null);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.opt_in_consent);

        // DialogFragment applies its own cancelable flag to the dialog it hosts, so without this
        // call the back key could still dismiss it and skip optIn; the builder's setCancelable
        // alone does not prevent that.
        setCancelable(false);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.opt_in_title)
                .setView(view)
                .setNeutralButton(R.string.opt_in_more, (dialog, button) -> {
                    // The choice is stored before the settings activity starts, so the privacy
                    // page opens with preferences that already match the checkbox.
                    optIn(checkBox.isChecked());
                    Intent intent = new Intent(context, SettingsActivity.class)
                            .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PrivacyFragment.class.getName())
                            .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.settings_privacy);
                    startActivity(intent);
                })
                .setPositiveButton(R.string.opt_in_continue, (dialog, button) -> optIn(checkBox.isChecked()))
                .setCancelable(false)
                .create();
    }

    /**
     * commit writes synchronously, so the flags are stored before the initializer below runs or
     * the settings screen reads them; the lint suppression covers that synchronous write.
     */
    @SuppressLint("ApplySharedPref")
    private void optIn(boolean consent) {
        Context context = getContext();

        // The same consent value goes into both privacy flags, and opt_in_shown is set whichever
        // button is pressed.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("opt_in_shown", true)
                .putBoolean("privacy_crashlytics", consent)
                .putBoolean("privacy_answers", consent)
                .commit();
        // A declined consent only writes false flags and starts nothing.
        if (consent) {
            new FabricAppInitializer(context).initialize();
        }
    }
}
