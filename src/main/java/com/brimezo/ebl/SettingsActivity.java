package com.brimezo.ebl;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the remote's keys. The values land in the default shared preferences,
 * which {@link Preferences#load} reads when MainActivity resumes.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
