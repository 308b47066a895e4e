package uk.co.galvator.timer.classiclite;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Each preference writes the key in Globals that Main and the history screens
 * read, and they follow the change through their OnSharedPreferenceChangeListener.
 */
public class MyPreferenceActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys in this XML must match the ones Main and the history screens read, or changes
		// reach no one.
		addPreferencesFromResource(R.xml.preferences);
	}

}
