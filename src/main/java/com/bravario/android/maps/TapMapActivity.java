/*
 * Fills the activity with a TapControlledMapView created with the injected map API key.
 */
package com.bravario.android.maps;

import android.os.Bundle;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.readystatesoftware.maps.TapControlledMapView;
import com.bravario.android.R;

import roboguice.activity.RoboMapActivity;

public class TapMapActivity extends RoboMapActivity {

    private TapControlledMapView mapView;

    @Inject
    @Named("map.apikey")
    protected String apiKey;

    @Override
    protected void onCreate(Bundle savedState) {
        // super.onCreate runs first so RoboGuice has injected apiKey before the map view uses it.
        super.onCreate(savedState);

        TapControlledMapView mapView = new TapControlledMapView(this, apiKey);
        // The view gets the same hosted-view id that PlainMapActivity uses.
        mapView.setId(R.id.mf__hosted_view);
        setContentView(mapView);
    }

    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this method; false declares that no route is shown.
        return false;
    }
}
