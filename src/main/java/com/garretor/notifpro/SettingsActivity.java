/*
 * Shows PrefsFragment in the activity's content area.
 */
package com.garretor.notifpro;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the settings screen, PrefsFragment.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreate, the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new PrefsFragment()).commit();
		}
	}
}
