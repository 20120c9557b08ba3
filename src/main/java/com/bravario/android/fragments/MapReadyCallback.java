/*
 * Finishes LoginMapViewFragment's setup once the map exists. It starts the camera at zoom 4,
 * routes info windows and their clicks to the fragment's adapter, and centres on the last known
 * location when there is one.
 */
package com.bravario.android.fragments;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.bravario.android.util.GpsUtil;

class MapReadyCallback implements OnMapReadyCallback {

    final LoginMapViewFragment fragment;

    MapReadyCallback(LoginMapViewFragment fragment) {
        this.fragment = fragment;

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // onResult ignores results until map is set, so it is assigned before the first fetch
        // below.
        fragment.map = googleMap;
        fragment.map.moveCamera(CameraUpdateFactory.zoomTo(4));
        fragment.map.setInfoWindowAdapter(fragment.mapInfoAdapter);
        fragment.map.setOnInfoWindowClickListener(fragment.mapInfoAdapter);

        fragment.lastLocation = GpsUtil.lookupLastLocation(fragment.getActivity(), true);

        // Calling the observer directly triggers the first pin fetch without waiting for a content
        // change.
        if (fragment.lastLocation != null)
            fragment.moveToLocation(fragment.lastLocation);

        // initial fetch
        fragment.locationObserver.onChange(true);
    }
}
