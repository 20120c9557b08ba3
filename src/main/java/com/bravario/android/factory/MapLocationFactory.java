/*
 * Converts user map locations between cursor rows and MapLocation objects, and back into an
 * in-memory MatrixCursor. allFromCursor and locationsFromCursor differ only in returning an array
 * or a list; both move the cursor row by row and hand each row to fromCursor. allToCursor writes
 * rows in the UserLocationDao projection order.
 */
package com.bravario.android.factory;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.bravario.android.data.model.MapLocation;
import com.bravario.android.data.provider.SamContent;

import java.util.ArrayList;

/**
 * Factory for creating {@link MapLocation} objects from data sources.
 * 
 */
public class MapLocationFactory {
	public static MapLocation[] allFromCursor(Cursor c) {
		MapLocation[] mapLocs;
		
		if (c == null) {
			mapLocs = null;
		} else {
			final int len = c.getCount();
			mapLocs = new MapLocation[len];
			for (int i = 0; i < len; ++i) {
				// fromCursor reads whatever row is current, so the cursor must be positioned
				// first; it is left on the last row afterwards.
				c.moveToPosition(i);
				mapLocs[i] = fromCursor(c);
			}
		}
		
		return mapLocs;
	}
	
	public static ArrayList<MapLocation> locationsFromCursor(Cursor c) {
		ArrayList<MapLocation> mapLocations;
		
		if (c == null) {
			mapLocations = null;
		} else {
			final int len = c.getCount();
			mapLocations = new ArrayList<MapLocation>();
			for (int i = 0; i < len; ++i) {
				c.moveToPosition(i);
				mapLocations.add(fromCursor(c));
			}
		}
		
		return mapLocations;
	}
	
	public static MapLocation fromCursor(Cursor c) {
		MapLocation mapLocation;
		
		// Reads the current row only; the caller must have moved the cursor onto a valid row.
		if (c == null) {
			mapLocation = null;
		} else {
			mapLocation = new MapLocation();
			
			// Coordinates and distance are stored as strings and parsed, so a null value throws
			// NullPointerException and a non-numeric one NumberFormatException.
			mapLocation.setLatitude(Double.parseDouble(c.getString(c.getColumnIndex("lat"))));
			mapLocation.setLongitude(Double.parseDouble(c.getString(c.getColumnIndex("lon"))));
			mapLocation.setUsername(c.getString(c.getColumnIndex("username")));
			mapLocation.setDistance(Double.parseDouble(c.getString(c.getColumnIndex("distance"))));
			mapLocation.setLastUpdated(c.getString(c.getColumnIndex("updated")));
		}
		
		return mapLocation;
	}
	
	public static Cursor allToCursor(ArrayList<MapLocation> mapLocations) {
		MatrixCursor c = new MatrixCursor(SamContent.UserLocationDao.PROJECTION, mapLocations.size());
		
		for (MapLocation ml : mapLocations) {
			// Values must follow the PROJECTION column order, and every row gets the same ID "0".
			c.addRow(new String[] {
							"0", // arbitrary ID
							Double.toString(ml.getLatitude()),
							Double.toString(ml.getLongitude()),
							ml.getUsername(),
							ml.getLastUpdated(),
							Double.toString(ml.getDistance()),
					});
		}
		
		return c;
	}
}
