package com.bravario.android.data.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * One user's position on the map: who, where, how far (km once MapLocationsRunnable has divided the
 * server's metres by 1000) and when the position was last updated. Gson fills it from the
 * "UserLocations" array of the search replies (keys in the server's capitalised style, as in the
 * map pins' "Latitude"/"Longitude"); the maplocs rows hold the same five values.
 */
public class MapLocation {

    @SerializedName("Username")
    protected String username;
    @SerializedName("Latitude")
    protected double latitude;
    @SerializedName("Longitude")
    protected double longitude;
    @SerializedName("Distance")
    protected double distance;
    @SerializedName("LastUpdated")
    protected String lastUpdated;

    public MapLocation() {
    }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }

    public String getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(String lastUpdated) { this.lastUpdated = lastUpdated; }

    /**
     * This location's position as a map coordinate.
     */
    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MapLocation other = (MapLocation) o;
        return Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0
                && Double.compare(distance, other.distance) == 0
                && (username == null ? other.username == null : username.equals(other.username))
                && (lastUpdated == null ? other.lastUpdated == null : lastUpdated.equals(other.lastUpdated));
    }

    @Override
    public int hashCode() {
        int result = username != null ? username.hashCode() : 0;
        long bits = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        result = 31 * result + (lastUpdated != null ? lastUpdated.hashCode() : 0);
        return result;
    }
}
