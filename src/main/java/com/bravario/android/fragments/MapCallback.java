/*
 * Listener given to the signed-out map's info window adapter by LoginMapViewFragment; a
 * go-to-faces request does nothing here.
 */
package com.bravario.android.fragments;

import com.bravario.android.maps.MapInfoWindowAdapter;

class MapCallback implements MapInfoWindowAdapter.GoToFacesListener {

    final LoginMapViewFragment fragment;

    MapCallback(LoginMapViewFragment fragment) {
        this.fragment = fragment;

    }

    @Override
    public final void onGoToFaces() {
    }
}
