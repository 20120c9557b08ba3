// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): called with the map once it can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
