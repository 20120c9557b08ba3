package com.bravario.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.bravario.android.R;

public class MainActivity extends Activity {

	protected static final String TAG = "SAM" + MainActivity.class.getSimpleName();

	public static final String BUNDLE_EXTRA_LOCATION_FAIL = "locFail";
	public static final String BUNDLE_EXTRA_GPLAY_ERROR = "gplayError";

	protected String username;
    protected boolean complainAboutLocation = false;
    protected boolean complainAboutGooglePlayError = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sam_main_activity_layout);

        // Both flags default to false when the extra is absent and are forwarded to Login
        // unchanged.
        complainAboutLocation = getIntent().getBooleanExtra(BUNDLE_EXTRA_LOCATION_FAIL, false);
        complainAboutGooglePlayError = getIntent().getBooleanExtra(BUNDLE_EXTRA_GPLAY_ERROR, false);
	}

	 @Override  
	 public void onConfigurationChanged(Configuration newConfig) {  
	  super.onConfigurationChanged(newConfig);  
	 }  		
	
	/**
	 * Button event handler to move onto the Login screen
	 * @param view Ignored
	 */
	public void btnLogin(View view) {
		Intent login = new Intent(this, LoginActivity.class);
		login.putExtra(BUNDLE_EXTRA_LOCATION_FAIL, complainAboutLocation);
		login.putExtra(BUNDLE_EXTRA_GPLAY_ERROR, complainAboutGooglePlayError);
		startActivity(login);
		// Finishing here means Back from Login does not return to this screen.
		finish();
	}

	/**
	 * Button event handler to move onto the Login screen without the map
	 * @param view Ignored
	 */
	public void btnLoginNoMap(View view) {
		Intent login = new Intent(this, LoginActivity.class);
		login.putExtra(BUNDLE_EXTRA_LOCATION_FAIL, complainAboutLocation);
		login.putExtra(BUNDLE_EXTRA_GPLAY_ERROR, complainAboutGooglePlayError);
		//Flag the map-free login
		login.putExtra("login", true);
		startActivity(login);
		finish();
	}
	
	/**
	 * Button event handler to display the privacy screen
	 * @param view Ignored
	 */
	public void btnPrivacy(View view) {
		Intent privacy = new Intent(this, PrivacyActivity.class);
		// There is no finish() here, so Back from the privacy screen returns to this one.
		startActivity(privacy);
	}
}
