/*
 * Hosts a bare Google MapView built with the injected map API key. If the Maps library classes
 * cannot be loaded, it shows a toast and sends the error to Google Analytics before failing.
 */
package com.bravario.android.maps;

import android.os.Bundle;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.MapView;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.bravario.android.R;

import roboguice.activity.RoboMapActivity;

public class PlainMapActivity extends RoboMapActivity {

    @Inject
    @Named("map.apikey")
    protected String apiKey;

    @Override
    protected void onCreate(Bundle savedState) {
        // The tracker gets its context before super.onCreate so the catch block can send its
        // report.
        EasyTracker.getInstance().setContext(this);

        try {
            super.onCreate(savedState);
        } catch (NoClassDefFoundError e) {
            // Google Maps classes are not available
            Toast.makeText(this, R.string.sam_sanity_broken_g_maps, Toast.LENGTH_LONG).show();
            EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false);
            // The error is rethrown after reporting, so the activity still fails to start.
            throw e;
        }

        // apiKey comes from the RoboGuice binding named map.apikey and is injected during
        // super.onCreate.
        MapView mapView = new MapView(this, apiKey);
        mapView.setId(R.id.mf__hosted_view);
        setContentView(mapView);
    }

    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this method; false declares that no route is being shown.
        return false;
    }

}
