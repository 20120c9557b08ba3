package com.bravario.android.data.model;

import com.google.gson.JsonObject;

import java.util.Date;

/**
 * A place found by forward geocoding: the text the user asked for, the address the geocoder
 * suggested for it, its coordinates and when it was fetched (geolocpoint rows).
 */
public class GeocodeLocation {

    protected String requestedLocation;
    protected String formattedAddress;
    protected double lat;
    protected double lon;
    protected Date fetchTime;

    public GeocodeLocation(String requestedLocation, String formattedAddress,
                           double lat, double lon, long fetchTimeMillis) {
        this.requestedLocation = requestedLocation;
        this.formattedAddress = formattedAddress;
        this.lat = lat;
        this.lon = lon;
        this.fetchTime = new Date(fetchTimeMillis);
    }

    /**
     * @param location The geocoder's "geometry.location" object, {"lat": .., "lng": ..}.
     */
    public GeocodeLocation(String requestedLocation, String formattedAddress,
                           JsonObject location, long fetchTimeMillis) {
        this(requestedLocation, formattedAddress,
                location.get("lat").getAsDouble(),
                location.get("lng").getAsDouble(),
                fetchTimeMillis);
    }

    public String getRequestedLocation() { return requestedLocation; }

    public String getFormattedAddress() { return formattedAddress; }

    public double getLat() { return lat; }

    public double getLon() { return lon; }

    public Date getFetchTime() { return fetchTime; }
}
