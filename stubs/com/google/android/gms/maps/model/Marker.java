// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): a marker added to a map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.internal.MarkerHost;

/** Holds the values of the options it was added with; the info-window calls go to its map. */
public final class Marker {
    private final String id;
    private final MarkerHost host;
    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(String id, MarkerOptions options, MarkerHost host) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Marker requires a position");
        }
        this.id = id;
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && ((Marker) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
