package com.bravario.android.activity;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * One-shot observer. It unregisters before acting so that later changes do not trigger a second
 * reload.
 */
final class SettingsObserver extends ContentObserver {
	final SettingsActivity settingsActivity;

    SettingsObserver(SettingsActivity activity, Handler handler) {
        super(handler);
        settingsActivity = activity;
        // Always 0 here, so onChange reloads the settings and never takes the finish branch.
        mode = 0;
    }

	@Override
	public final void onChange(boolean selfChange) {
		settingsActivity.getContentResolver().unregisterContentObserver(this);
		SettingsActivity.hideProgressDialog(settingsActivity, mode);
		if (mode == 0) {
			// In loading state, just going to update state with the values from the database
			settingsActivity.loadSettings(false);
		} else {
			settingsActivity.finish();
		}
	}
	
	/**
	* The mode of the progress dialog
	*/
	final int mode;

}
