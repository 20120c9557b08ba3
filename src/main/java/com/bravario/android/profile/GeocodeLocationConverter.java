package com.bravario.android.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravario.android.data.model.GeocodeLocation;
import com.bravario.android.data.model.NamedLocation;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.dialog.BasicChooserDialogFragment;
import com.bravario.android.util.AppLog;

import java.util.ArrayList;
import java.util.Date;

/**
 * Converts geocode rows to and from model objects. The provider stores lastFetched in seconds, and
 * the models hold milliseconds.
 */
public class GeocodeLocationConverter {

    private static final String LOG_TAG = "SAM" + GeocodeLocationConverter.class.getSimpleName();

    /***
     * Reads from cursor and creates array of GeocodeLocation objects that cursor referred to.
     *
     * @param cursor To read from; it is moved to the first row.
     * @return Array of GeocodeLocations (empty if the cursor is null or empty).
     */
    public static GeocodeLocation[] toGeocodeLocations(final Cursor cursor ) {
        // Null and empty cursors both give a zero-length array, not null.
        if (cursor == null || cursor.getCount() == 0)
            return new GeocodeLocation[]{};

        // Columns required to process provider data.
        final int requestedLocationColumn = cursor.getColumnIndex("requested_location");
        final int suggestedLocationColumn = cursor.getColumnIndex("suggested_location");
        final int latColumn = cursor.getColumnIndex("lat");
        final int lonColumn = cursor.getColumnIndex("lon");
        final int lastFetchedColumn = cursor.getColumnIndex("lastFetched");

        // Rows are always read from the first one, whatever the cursor's earlier position. The
        // caller still owns the cursor and must close it.
        cursor.moveToFirst();

        // Allocate space for the results.
        final GeocodeLocation[] results = new GeocodeLocation[cursor.getCount()];

        do {
            // The row position indexes the array, so each row fills exactly one slot. Seconds
            // times 1000 give milliseconds; for example, 1500000000 becomes 1500000000000.
            results[cursor.getPosition()] = new GeocodeLocation(cursor.getString(requestedLocationColumn),
                    cursor.getString(suggestedLocationColumn),
                    cursor.getDouble(latColumn),
                    cursor.getDouble(lonColumn),
                    cursor.getLong(lastFetchedColumn) * 1000L);
        } while (cursor.moveToNext());

        // Finished with cursor.
        return results;
    }

    /***
     * Converts given arguments to ContentValues.
     *
     * @param geocodeLocation To be converted.
     * @return ContentValues of the geocodeLocation.
     */
    public static ContentValues toContentValues(final GeocodeLocation geocodeLocation ) {
        final ContentValues values = new ContentValues();

        values.put("requested_location", geocodeLocation.getRequestedLocation());
        values.put("suggested_location", geocodeLocation.getFormattedAddress());
        values.put("lat", geocodeLocation.getLat());
        values.put("lon", geocodeLocation.getLon());

        // With no fetch time, the current time is stored. Dividing by 1000 truncates milliseconds
        // to seconds; for example, 1500000000999 becomes 1500000000.
        if ( geocodeLocation.getFetchTime() == null )
            values.put("lastFetched", System.currentTimeMillis() / 1000);
        else values.put("lastFetched", geocodeLocation.getFetchTime().getTime() / 1000);

        return values;
    }

    /***
     * Given latitude and longitude pair, returns a list of "nearby" locations.
     *
     * @param context   Necessary to get content resolver.
     * @param local     Chooses the provider query mode (0 if true, otherwise 2).
     * @param lat       Latitude as a double.
     * @param lon       Longitude as a double.
     *
     * @return Array of named locations, or null if the query returned no cursor.
     */
    public static NamedLocation[] fetchNamedLocations(final Context context,
                                                      final boolean local,
                                                      final double lat,
                                                      final double lon ) {
        Uri request = SamContract.PointToGeolocColumns.contentUri;
        final int mode = (local) ? 0 : 2;

        request = ProviderQuery.buildModeUri(request, mode)
                .buildUpon()
                .appendQueryParameter("lat", Double.toString(lat))
                .appendQueryParameter("lon", Double.toString(lon))
                .build();

        final Cursor cursor = context.getContentResolver().query(request, null, null, null, null);
        // Unlike toGeocodeLocations, a null cursor yields null, so callers must check for it.
        if (cursor == null)
            return null;

        // The array is sized before parsing, so a row that fails keeps a null slot. The result may
        // contain null entries.
        final NamedLocation[] locations = new NamedLocation[cursor.getCount()];

        // An empty cursor skips the loop and returns a zero-length array; the cursor is still
        // closed below.
        if (cursor.moveToFirst()) {
            JsonParser parser = new JsonParser();

            final int formattedCol = cursor.getColumnIndex("formatted_address");
            // These three columns throw IllegalArgumentException if absent. That happens outside
            // the per-row catch, so the whole call fails.
            final int componentsCol = cursor.getColumnIndexOrThrow("address_components");
            final int typesCol = cursor.getColumnIndexOrThrow("types");
            final int lastFetchedCol = cursor.getColumnIndexOrThrow("lastFetched");

            do {
                // Each row is parsed in its own try, so one bad row is dropped and the rest still
                // load.
                try {
                    final ArrayList<NamedLocation.AddressComponent> addressComponents = new ArrayList<>();
                    final ArrayList<String> types = new ArrayList<>();

                    // Parse the types for use by all names in this results set.
                    for ( JsonElement type : (JsonArray)parser.parse(cursor.getString(typesCol)) )
                        types.add(type.getAsString());

                    // Parse address components.
                    for ( final JsonElement component : (JsonArray)parser.parse(cursor.getString(componentsCol)) ) {
                        final JsonObject obj = (JsonObject) component;

                        // If a component fails to parse, the whole row is dropped by the catches
                        // below, not just that component.
                        final JsonArray obj_types = (JsonArray) obj.get("types");
                        final ArrayList<String> iterTypes = new ArrayList<>();

                        for ( final JsonElement type : obj_types )
                            iterTypes.add(type.getAsString());

                        addressComponents.add(new NamedLocation.AddressComponent(obj.get("long_name").getAsString(),
                                obj.get("short_name").getAsString(),
                                iterTypes.toArray(new String[iterTypes.size()])));
                    }

                    // Now add the entry to output array.
                    locations[cursor.getPosition()] = new NamedLocation(addressComponents.toArray(new NamedLocation.AddressComponent[addressComponents.size()]),
                            lat, lon,
                            cursor.getString(formattedCol),
                            new Date(cursor.getLong(lastFetchedCol) * 1000L),
                            types.toArray(new String[types.size()]));
                }
                catch (IllegalArgumentException e) {
                    // IllegalArgumentException is only logged as a warning with the row's address,
                    // and other exceptions as errors. Either way the loop goes on to the next row.
                    AppLog.logWarning(LOG_TAG, "Ditching result with invalid data: " + cursor.getString(formattedCol), null);
                }
                catch (Exception e) {
                    AppLog.logError(LOG_TAG, "Skipping result for named location.", e);
                }

            } while (cursor.moveToNext());
        }
        // Per-row failures are caught, so they never skip this close.
        cursor.close();

        return locations;
    }

    /**
     * Creates a new array of BasicChooserDialogFragment items from the given GeocodeLocations.
     *
     * @param geocodeLocations  Array to be converted..
     * @return Newly allocated array (guaranteed to not be null).
     */
    public static BasicChooserDialogFragment.Choice[] toChoices(final GeocodeLocation[] geocodeLocations) {
        // Output keeps input order. Each value is a two-element {lat, lon} array. A null input
        // array throws NullPointerException, and an empty one gives an empty array.
        final BasicChooserDialogFragment.Choice[] retval = new BasicChooserDialogFragment.Choice[geocodeLocations.length];

        int i = 0;
        for ( final GeocodeLocation entry : geocodeLocations ) {
            retval[i] = new BasicChooserDialogFragment.Choice();
            retval[i].label = entry.getFormattedAddress();
            retval[i].value = new double[]{ entry.getLat(),
                    entry.getLon() };
            i++;
        }

        return retval;
    }
}
