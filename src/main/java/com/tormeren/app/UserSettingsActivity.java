package com.tormeren.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * User settings from R.xml.settings; the screens read the chosen "prefCurrency" from the default
 * shared preferences.
 */
public class UserSettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
