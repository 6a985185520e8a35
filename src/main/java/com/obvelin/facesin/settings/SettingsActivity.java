/*
 * Inflates the preference screen from R.xml.settings through the framework PreferenceActivity API,
 * whose addPreferencesFromResource is deprecated, hence the warning suppression.
 */
package com.obvelin.facesin.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obvelin.facesin.R;

/**
 * The preferences the app reads from the default shared preferences (res/xml/settings.xml).
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
