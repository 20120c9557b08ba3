/*
 * Shows a fixed text screen by setting the raw resource id in the launching intent before the
 * parent activity is built. It adds a menu that either moves on into the app or sends feedback.
 * Both menu actions close this screen.
 */
package com.bravario.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.asynctask.DataHub;

public class BrokenDeviceActivity extends TextBlobActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Plug in the Broken Device text blob
		final Intent intent = getIntent();
		if (intent != null) {
			intent.putExtra("resId", R.raw.broken_device);
		}

		// The extra is added before this call, so it is already on the intent when the parent's
		// onCreate runs.
		super.onCreate(savedInstanceState);
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sam_broken_device_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {			
			case R.id.sam_broken_device_menu_launch:
				//Launch the Map screen if the user has logged in previously, otherwise show Login
				Intent i;
				// A stored username that is neither null nor empty leads to HomeActivity.
				// Otherwise the user goes to LoginActivity.
				if (!TextUtils.isEmpty(DataHub.getCurrentUsername())) {
					i = new Intent(BrokenDeviceActivity.this, HomeActivity.class);		       
				} else {
					i = new Intent(BrokenDeviceActivity.this, LoginActivity.class);			
				}
				startActivity(i);
				// Finishing this screen keeps Back from returning to it.
				finish();
				return true;
			case R.id.sam_broken_device_menu_feedback:
				((SAMApplication)getApplication()).sendFeedback(this);
				finish();
				return true;

		default:
			return super.onOptionsItemSelected (item);
		}
	}

}
