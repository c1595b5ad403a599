/*
 * Shows the settings screen built from R.xml.preferences. The framework stores each change in the
 * app's default shared preferences.
 */
package at.brirono.android.x509tools.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import at.brirono.android.x509tools.R;

/**
 * The settings: prefUseSystemRootStore, prefDownloadIssuerCert and prefRevokationCheckOrder.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
