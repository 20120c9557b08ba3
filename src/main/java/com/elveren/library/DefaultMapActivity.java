/*
 * Minimal map screen that inflates one fixed layout and reports that no route is displayed, as
 * MapActivity requires.
 */
package com.elveren.library;

import android.os.Bundle;

import com.google.android.maps.MapActivity;

public class DefaultMapActivity extends MapActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.mf__default_map_activity);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
