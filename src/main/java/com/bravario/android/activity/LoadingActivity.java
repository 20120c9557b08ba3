/*
 * Shows the loading layout and, on creation, sends one screen-view hit that starts a new analytics
 * session through the application's tracker. Permission results carrying this activity's request
 * code reset the data loader.
 */
package com.bravario.android.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.loader.Loader;

public class LoadingActivity extends Activity {
	protected static final String loggingTag = "SAM" + LoadingActivity.class.getSimpleName();
	private ContentResolver contentResolver;
	private Loader dataSyncManager;
	/**
	 * Request code 3 identifies this activity's permission requests in onRequestPermissionsResult.
	 */
	private final int permissionRequestCode = 3;

	@Override
	public void onRequestPermissionsResult(
			final int requestCode,
			final String permissions[],
			final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Results with any other request code go only to the superclass.
		if (requestCode == permissionRequestCode) {
			dataSyncManager.reset();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentResolver = getContentResolver();
		setContentView(R.layout.sam_loading_activity_layout);

		SAMApplication application = (SAMApplication) getApplication();
		// report the screen to analytics
		application.getTracker()
			.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
	}
}
