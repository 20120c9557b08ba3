// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): what a Marker asks of the map that holds it.
package com.google.android.gms.maps.internal;

import com.google.android.gms.maps.model.Marker;

/** Implemented by the stand-in map; a marker forwards its info-window calls here. */
public interface MarkerHost {
    void showInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
