/*
 * Builds the privacy settings screen from an XML resource, shows the app installation identifier
 * read through the Fabric IdManager, and handles taps on its entries. onCreate fills in the
 * identifier row or drops it, then removes the identifiers group once nothing is left in it.
 * onPreferenceTreeClick opens the policy link, starts an email, or shows a restart notice.
 */
package com.dorderex.timetable.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.dorderex.timetable.modules.legacy.settings.R;

import io.fabric.sdk.android.services.common.IdManager;

import java.util.Collections;

public final class PrivacyFragment extends PreferenceFragment {

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings_privacy);

		Context context = getActivity();
		IdManager idManager =
			new IdManager(context, context.getPackageName(), null, Collections.emptyList());
		PreferenceGroup identifiers = (PreferenceGroup) findPreference("privacy_ids");
		Preference installationId = findPreference("privacy_installationid");

		String id = idManager.getAppInstallIdentifier();
		// A null identifier removes the row rather than leaving it without a summary.
		if (id != null) installationId.setSummary(id);
		else identifiers.removePreference(installationId);

		// The group is removed only when it is empty, so an empty header never shows.
		if (identifiers.getPreferenceCount() == 0) {
			getPreferenceScreen().removePreference(identifiers);
		}
	}

	@Override public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		if ("privacy_policy".equals(key)) {
			Uri uri = Uri.parse(getString(R.string.link_privacy));
			Intent policy = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(policy);
			return true;
		}

		if ("privacy_contact".equals(key)) {
			String email = getActivity().getString(R.string.email_privacy);
			AboutFragment.sendEmail(getActivity(), email, null, null, null);
			return true;
		}

		// These two keys fall through to return false, so the default preference handling still
		// runs after the restart notice.
		if ("privacy_crashlytics".equals(key)) {
			Toast.makeText(getActivity(),
										 R.string.privacy_restart,
										 Toast.LENGTH_LONG).show();
		}
		if ("privacy_answers".equals(key)) {
			Toast.makeText(getActivity(),
										 R.string.privacy_restart,
										 Toast.LENGTH_LONG).show();
		}

		return false;
	}
}
