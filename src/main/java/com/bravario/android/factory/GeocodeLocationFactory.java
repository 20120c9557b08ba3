/*
 * Converts geocode data between content provider cursors, ContentValues rows and the entries of a
 * chooser dialog. manyFromCursor and toContentValues map the same five columns in opposite
 * directions; lastFetched is kept in seconds in the row and in milliseconds in the model.
 * retrieveLocationNames queries the reverse-geocode provider for one coordinate and parses
 * JSON-encoded address components and types from each row into NamedLocation objects, skipping
 * rows that fail. toChoices turns geocode results into label and coordinate pairs.
 */
package com.bravario.android.factory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravario.android.data.model.GeocodeLocation;
import com.bravario.android.data.model.NamedLocation;
import com.bravario.android.data.provider.ProviderHelper;
import com.bravario.android.data.provider.SamContent;
import com.bravario.android.fragments.dialog.BasicChooserDialogFragment;
import com.bravario.android.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Factory for creating {@link GeocodeLocation} objects from data sources.
 * 
 */
public class GeocodeLocationFactory {
	private static final String TAG = "SAM" + GeocodeLocationFactory.class.getSimpleName();
	
	public static GeocodeLocation[] manyFromCursor(Cursor c) {
		GeocodeLocation[] locations;
		
		// A null or empty cursor gives an empty array rather than null, so callers can iterate the
		// result without a null check.
		if ((c == null) || (c.getCount() == 0)) {
			locations = new GeocodeLocation[0];
		} else {
			int colReqLoc = c.getColumnIndex("requested_location");
			int colSugLoc = c.getColumnIndex("suggested_location");
			int colLat = c.getColumnIndex("lat");
			int colLon = c.getColumnIndex("lon");
			int colFetchTime = c.getColumnIndex("lastFetched");
			
			// The count is known to be positive here, so the first row exists and the do/while
			// reads it before advancing; the cursor is not closed by this method.
			c.moveToFirst();
			locations = new GeocodeLocation[c.getCount()];
			do {
				// The cursor position doubles as the array index, so a 3-row cursor fills slots 0,
				// 1 and 2 in row order.
				final int pos = c.getPosition();
				// fetch time is stored in seconds
				locations[pos] = new GeocodeLocation(
						c.getString(colReqLoc),
						c.getString(colSugLoc),
						c.getDouble(colLat),
						c.getDouble(colLon),
						c.getLong(colFetchTime) * 1000L);
			} while (c.moveToNext());
		}
		
		return locations;
	}
	
	public static ContentValues toContentValues(GeocodeLocation gl) {
		ContentValues cv = new ContentValues();
		cv.put("requested_location", gl.getRequestedLocation());
		cv.put("suggested_location", gl.getFormattedAddress());
		cv.put("lat", gl.getLat());
		cv.put("lon", gl.getLon());
		// A missing fetch time is replaced by the current time, so every written row has a
		// lastFetched value; both branches truncate milliseconds to whole seconds, e.g. 5,250 ms
		// becomes 5.
		if (gl.getFetchTime() == null) {
			cv.put("lastFetched", (System.currentTimeMillis() / 1000L));
		} else {
			cv.put("lastFetched", (gl.getFetchTime().getTime() / 1000L));
		}
		return cv;
	}
	
	public static NamedLocation[] retrieveLocationNames(Context ctx, boolean allowFetch, double lat, double lon) {
		// The second createUri argument is 0 when fetching is allowed and 2 otherwise; the
		// coordinate travels as lat and lon query parameters, and no selection or sort is passed.
		Cursor c = ctx.getContentResolver().query(
				ProviderHelper.createUri(SamContent.ReverseGeocodeDao.CONTENT_URI, (allowFetch) ? 0 : 2)
						.buildUpon()
						.appendQueryParameter("lat", Double.toString(lat))
						.appendQueryParameter("lon", Double.toString(lon))
						.build(),
				null,
				null,
				null,
				null);
		
		NamedLocation[] locations;
		
		// A null cursor gives null here, unlike manyFromCursor, which returns an empty array.
		if (c == null) {
			locations = null;
		} else {
			// The array is sized to the row count before parsing, so a row that throws leaves a
			// null slot at its position and callers may see null entries.
			locations = new NamedLocation[c.getCount()];
			
			if (c.moveToFirst()) {
				JsonParser jparser = new JsonParser();
				
				// formatted_address is looked up with getColumnIndex and may be -1, while the
				// other three columns make the call throw if they are absent.
				final int colAddress = c.getColumnIndex("formatted_address");
				final int colComponents = c.getColumnIndexOrThrow("address_components");
				final int colTypes = c.getColumnIndexOrThrow("types");
				final int colFetchTime = c.getColumnIndexOrThrow("lastFetched");
				
				do {
					try {
						// read and parse address component information
						ArrayList<NamedLocation.AddressComponent> addressComponents = new ArrayList<NamedLocation.AddressComponent>();
						
						ArrayList<String> types = new ArrayList<String>();
						// The types column must hold a JSON array of strings; a non-array value
						// fails the cast and lands in the general catch below.
						JsonArray jsonTypes = (JsonArray) jparser.parse(c.getString(colTypes));
						for (JsonElement jsonType : jsonTypes) {
							types.add(jsonType.getAsString());
						}
						
						// Each component must be a JSON object with a types array and long_name
						// and short_name entries; a missing key makes get return null and the row
						// is skipped by the general catch.
						JsonArray compArray = (JsonArray) jparser.parse(c.getString(colComponents));
						for (JsonElement compElem : compArray) {
							final JsonObject compObj = (JsonObject) compElem;
							JsonArray jsonCompTypes = compObj.getAsJsonArray("types");
							
							ArrayList<String> compTypes = new ArrayList<String>();
							for (JsonElement jsonType : jsonCompTypes) {
								compTypes.add(jsonType.getAsString());
							}
							
							addressComponents.add(new NamedLocation.AddressComponent(
									compObj.get("long_name").getAsString(), 
									compObj.get("short_name").getAsString(), 
									compTypes.toArray(new String[compTypes.size()])));
						}
						
						// The fetch time is read straight into a Date with no scaling, so this
						// column is treated as milliseconds.
						locations[c.getPosition()] = new NamedLocation(
								addressComponents.toArray(new NamedLocation.AddressComponent[addressComponents.size()]),
								lat,
								lon,
								c.getString(colAddress),
								new Date(c.getLong(colFetchTime)),
								types.toArray(new String[types.size()]));
					} catch (IllegalArgumentException e) {
						// skip results with invalid data
						
						Log.w(TAG, "Ditching result with invalid data: " + c.getString(colAddress));
						// The tracker context is set before every report, and the report is sent
						// as non-fatal; the row is then skipped and the loop continues.
						EasyTracker.getInstance().setContext(ctx);
						EasyTracker.getTracker().sendException(
								Thread.currentThread().getName(),
								e,
								false);
					} catch (Exception e) {
						// skip anything unexpected rather than crash
						
						Log.e(TAG, "Skipping result for named location.", e);
						EasyTracker.getInstance().setContext(ctx);
						EasyTracker.getTracker().sendException(
								Thread.currentThread().getName(),
								e,
								false);
					}
				} while (c.moveToNext());
			}
			
			// The cursor is opened by this method, so it is closed here once all rows are read.
			c.close();
		}
		
		return locations;
	}
	
	/**
	 * data must be non-null; each choice sits at its source's index and carries a double array of
	 * latitude then longitude.
	 */
	public static BasicChooserDialogFragment.Choice[] toChoices(GeocodeLocation[] data) {
		BasicChooserDialogFragment.Choice[] choices = new BasicChooserDialogFragment.Choice[data.length];
		
		int count = 0;
		
		for (GeocodeLocation loc : data) {
			choices[count] = new BasicChooserDialogFragment.Choice();
			choices[count].choiceLabel = loc.getFormattedAddress();
			choices[count].choiceData = new double[] { loc.getLat(), loc.getLon() };
			
			++count;
		}
		
		return choices;
	}
}
