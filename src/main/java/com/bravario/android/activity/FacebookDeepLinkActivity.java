/*
 * Declares an activity whose creation does nothing beyond the BaseActivity setup it inherits.
 */
package com.bravario.android.activity;

import android.os.Bundle;

import com.bravario.android.component.BaseActivity;

public class FacebookDeepLinkActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
