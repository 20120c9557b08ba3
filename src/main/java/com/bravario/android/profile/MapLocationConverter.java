/*
 * Turns map pin data into MapLocation objects. mapPinsLoader is a ResultParser that names the
 * provider URI, turns a server pin response into ContentValues rows, and reads rows back through
 * readMapLocations and readMapLocation. parseContentValues also writes the response's total and
 * radius into the caller's args map, which is the only way those values leave it. Both row readers
 * parse latitude and longitude from strings.
 */
package com.bravario.android.profile;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.asynctask.ResultParser;
import com.bravario.android.data.model.MapLocation;
import com.bravario.android.data.provider.SamContract;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MapLocationConverter {

    public static final ResultParser<MapLocation> mapPinsLoader = new ResultParser() {
        @Override
        public Uri getUri() {
            return SamContract.MapLocsColumns.contentUri;
        }

        @Override
        public ArrayList<MapLocation> parseList( final Cursor cursor ) {
            // Moving to the first row makes readMapLocations count every row as remaining. With
            // like filtering off and user details skipped, each row becomes a MapLocation holding
            // only coordinates.
            cursor.moveToFirst();
            return readMapLocations(cursor, false, true);
        }

        @Override
        public ContentValues[] parseContentValues( final String json,
                                                   final Map args ) throws JSONException {
            final JSONObject root = new JSONObject(json);

            // Total and Radius are read before the pins, so a response missing either one fails
            // with JSONException before any row is built.
            final int totalPins = root.getInt("Total");
            final double maxRadius = root.getDouble("Radius");

            final JSONArray pinList = root.getJSONArray("Pins");
            final int pinCount = pinList.length();
            final ContentValues[] values = new ContentValues[pinCount];

            for ( int i = 0; i < pinCount; i++ ) {
                final JSONObject obj = pinList.getJSONObject(i);

                final ContentValues iValues = new ContentValues();
                iValues.put("lat", obj.getDouble("Latitude"));
                iValues.put("lon", obj.getDouble("Longitude"));

                values[i] = iValues;
            }

            // The args map serves as an output: it receives string values for gpsAnonymous (always
            // "1"), totalResults and distance, so Total 42 and Radius 5.5 become "42" and "5.5".
            args.put("gpsAnonymous", Integer.toString(1));
            args.put("totalResults", Integer.toString(totalPins));
            args.put("distance", Double.toString(maxRadius));

            return values;
        }

        @Override
        public Object parseItem( final Cursor cursor ) {
            return readMapLocation(cursor, true);
        }
    };

    /***
     * Given current cursor parses all positions from it.
     *
     * @return ArrayList of MapLocations.
     */
    public static ArrayList<MapLocation> readMapLocations(final Cursor cursor,
                                                          final boolean excludeLikesDislikesResults,
                                                          final boolean skipUserDetails) {
        final ArrayList<MapLocation> retvals = new ArrayList<>();

        if ( cursor == null || cursor.getCount() == 0 )
            return retvals;

        // Rows 0 through remaining-1 are read, where remaining counts rows from the current
        // position to the end; from position 0 over 5 rows, all 5 are read.
        final int remaining = cursor.getCount() - cursor.getPosition();

        for ( int i = 0; i < remaining; i++ ) {
            cursor.moveToPosition(i);
            MapLocation mapLoc = readMapLocation(cursor, skipUserDetails);

            // When excludeLikesDislikesResults is true, a location is dropped if DataHub reports
            // youLike or youDislike for its username; otherwise every row is kept.
            if ( !excludeLikesDislikesResults || (!DataHub.getUserLike(mapLoc.getUsername()).youDislike && !DataHub.getUserLike(mapLoc.getUsername()).youLike))
                retvals.add(mapLoc);
        }

        // Return the list.
        return retvals;
    }

    /***
     * Parses a single MapLocation object from given cursor.
     *
     * @param cursor Cursor positioned at the row to read.
     * @param skipUserDetails If true, only latitude and longitude are read.
     * @return Newly created MapLocation, or null if cursor is null.
     */
    public static MapLocation readMapLocation( final Cursor cursor,
                                               final boolean skipUserDetails ) {
        if ( cursor == null )
            return null;

        final MapLocation retval = new MapLocation();

        // Gather user position data.
        retval.setLatitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex("lat"))));
        // Both coordinates are read as strings and parsed, so a null or non-numeric value in
        // either column throws instead of falling back to a default.
        retval.setLongitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex("lon"))));

        // Now gather extra user details IF they're necessary.
        if ( !skipUserDetails ) {
            retval.setUsername(cursor.getString(cursor.getColumnIndex("username")));

            final String tempDistance = cursor.getString(cursor.getColumnIndex("distance"));
            // Distance may be absent; the null check leaves the MapLocation's distance unset
            // instead of failing in parseDouble.
            if ( tempDistance != null )
                retval.setDistance(Double.parseDouble(tempDistance));

            retval.setLastUpdated(cursor.getString(cursor.getColumnIndex("updated")));
        }

        return retval;
    }
}
