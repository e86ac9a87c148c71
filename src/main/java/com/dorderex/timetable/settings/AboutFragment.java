package com.dorderex.timetable.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.dorderex.timetable.modules.legacy.settings.R;

/**
 * About screen. The link rows open their pages through the intents in settings_about; feedback and
 * recommend write an email.
 */
public class AboutFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_about);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if ("about_feedback".equals(key)) {
            sendEmail(getActivity(), getString(R.string.email_support), null, null, null);
            return true;
        }
        if ("about_rec".equals(key)) {
            sendEmail(getActivity(), null, getString(R.string.about_recommendsubject),
                    getString(R.string.about_recommendtext), getString(R.string.about_recommendtitle));
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Opens an email app with the address, subject and text filled in where given; a title opens an
     * app chooser with that title. Shows no_email_app when no app can send email.
     */
    public static void sendEmail(Activity activity, String email, String subject, String text,
            String title) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", email != null ? email : "", null));
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        if (title != null) intent = Intent.createChooser(intent, title);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_email_app, Toast.LENGTH_LONG).show();
        }
    }
}
