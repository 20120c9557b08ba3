/*
 * Adds a marker with the shared icon for each location, titled with the username. It widens the
 * bounds builder to take in every point and records each username's location in the map the caller
 * passes in.
 */
package com.bravario.android.util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bravario.android.data.model.MapLocation;

import java.util.Map;

public final class MarkerUtil
{

	public static void addMarkers(final GoogleMap map, final MapLocation[] locations,
			final BitmapDescriptor icon,
			final LatLngBounds.Builder southWestAndNorthEast,
			final Map<String,MapLocation> people2locations)
	{
		final MarkerOptions options = new MarkerOptions().icon(icon);
		for (final MapLocation person : locations) {
			final LatLng latlng = person.toLatLng();
			southWestAndNorthEast.include(latlng);
			final String username = person.getUsername();
			options.title(username);
			// A repeated username keeps only its last location here, though each entry still gets
			// a marker.
			people2locations.put(username, person);
			map.addMarker( options.position(latlng) );
		}
	}
}
