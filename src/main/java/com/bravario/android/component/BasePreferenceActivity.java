package com.bravario.android.component;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import com.bravario.android.SAMApplication;
import com.bravario.android.data.asynctask.DataHub;

/**
 * Base for preference screens. Like BaseActivity, it reports lifecycle states to SAMApplication,
 * and a subclass can ask to be finished when nobody is logged in.
 */
public class BasePreferenceActivity extends PreferenceActivity {

	/**
	 * Checked on every resume, so a subclass may set it after super.onCreate.
	 */
	protected boolean finishIfNotLoggedIn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((SAMApplication) getApplication()).updateLifecycleState(this, 1);
	}

	@Override
	public void onResume() {
		((SAMApplication) getApplication()).updateLifecycleState(this, 3);
		super.onResume();
		// An empty or null username counts as logged out.
		if (finishIfNotLoggedIn && TextUtils.isEmpty(DataHub.getCurrentUsername())) {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((SAMApplication) getApplication()).updateLifecycleState(this, 4);
	}

	@Override
	public void onDestroy() {
		((SAMApplication) getApplication()).updateLifecycleState(this, 6);
		super.onDestroy();
	}
}
