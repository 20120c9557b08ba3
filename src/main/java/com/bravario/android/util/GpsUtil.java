/*
 * Collects device locations, stores them through the app's content provider and schedules
 * repeating update broadcasts. updateGpsSchedule starts or cancels a 30-minute alarm aimed at
 * ServiceGpsUpdater, depending on whether location sharing is on. The broadcast receiver part
 * waits 20 seconds and then runs a GpsStarter. Reads try the passive provider's last fix first and
 * fall back to rows from the provider. Writes are throttled by the "updated" column of the latest
 * row, or by a preference timestamp. LocationFinder registers one listener with every enabled
 * non-passive provider and reports the outcome through success and failure callbacks, with a
 * timeout as the last resort.
 */
package com.bravario.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.service.ServiceGpsUpdater;

import java.util.ArrayList;

public class GpsUtil extends BroadcastReceiver {

    /**
     * Tag for AppLog calls; it evaluates to "SAMGpsUtil".
     */
    static final String logTag = "SAM" + GpsUtil.class.getSimpleName();

    /**
     * Posts a GpsStarter for this context on a Handler bound to the current thread's looper and
     * returns at once, so the starter runs 20 seconds after the broadcast is handled.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // start after a 20 second delay
        new Handler().postDelayed(new GpsStarter(context), 20000L);
    }

    public static void scheduleGpsUpdate(Context context) {
        updateGpsSchedule(context, null);
    }

    public static void updateGpsSchedule(Context context, @Nullable Boolean enabled) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A null argument means "decide from the current login and privacy preference"; an
        // explicit value overrides that check.
        boolean enable = (enabled != null) ? enabled : isLocationSharingEnabled(context);

        // prepare the intent
        Intent updateBroadcastIntent = new Intent(context, ServiceGpsUpdater.class);
        // With FLAG_NO_CREATE this only looks up an existing broadcast with the same intent and
        // request code 1, and returns null if there is none. That null tells us whether the
        // schedule already exists. The creation call below must use the same intent and request
        // code.
        PendingIntent existingAlarm = PendingIntent.getBroadcast(context, 1, updateBroadcastIntent, PendingIntent.FLAG_NO_CREATE);

        if (existingAlarm == null) {
            // not already scheduled
            if (enable) {
                AppLog.logDebug(logTag, "Scheduling GPS update", null);
                PendingIntent pIntent = PendingIntent.getBroadcast(context, 1, updateBroadcastIntent, 0);
                // 30 minute intervals
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000L * 60 * 30, pIntent);
            } else {
                AppLog.logDebug(logTag, "Not scheduling GPS update: disabled", null);
            }
        } else {
            // is already scheduled
            if (!enable) {
                // cancel
                AppLog.logDebug(logTag, "Cancelling GPS update schedule", null);
                alarmManager.cancel(existingAlarm);
                // The PendingIntent is cancelled as well as the alarm, so the next FLAG_NO_CREATE
                // lookup returns null and scheduling can start again.
                existingAlarm.cancel();
            } else {
                // already scheduled, nothing to do
                AppLog.logDebug(logTag, "GPS update already scheduled", null);
            }
        }
    }

    public static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Returns true at the first enabled provider. The passive provider never counts, because it
     * only relays fixes that other providers produce.
     */
    public static boolean hasEnabledProvider(LocationManager manager) {
        for (String provider : manager.getAllProviders()) {
            if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                if (manager.isProviderEnabled(provider)) {
                    AppLog.logDebug(logTag, "Provider " + provider + " is said to be available.", null);
                    return true;
                }
            }
        }
        return false;
    }

    public static double[] latLngDeltas(double radius) {
        // convert the radius to degrees of latitude
        double radiusLatDeg = radius * 0.0233081291609026;

        // longitude changes with cosine of latitude
        double radiusLngDeg = radiusLatDeg / Math.cos(Math.toRadians(radiusLatDeg));

        return new double[]{radiusLatDeg, radiusLngDeg};
    }

    public static double kmToMiles(double kilometers) {
        // For example, 10 km gives 6.21371192 miles.
        return 0.621371192d * kilometers;
    }

    // Haversine formula
    public static double distanceKm(double latitude1, double longitude1, double latitude2, double longitude2) {
        // Haversine on a sphere of radius 6371 km. From (0, 0) to (0, 1), a is sin²(0.00873 rad),
        // about 7.615e-5, c is about 0.017453 rad, and the result is about 111.19 km.
        double earthRadiusKm = 6371; // Radius of the earth

        double latDistance = Math.toRadians(latitude2 - latitude1);
        double lonDistance = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return earthRadiusKm * c;
    }

    @Nullable
    public static Location getStoredLocation(Context context) {
        // A passive last-known fix of any age is preferred. Only when there is none does the
        // method read the first row of the location-update table. The toast tells the user that a
        // stored position is in use, and null is returned when neither source has data.
        Location lastLocation = lookupLastLocation(context, true);
        if (lastLocation == null) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(SamContract.LocUpdateColumns.contentUri,
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                lastLocation = new Location(LocationManager.PASSIVE_PROVIDER);
                lastLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                lastLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
                lastLocation.setTime(cursor.getLong(cursor.getColumnIndex("updated")));
                Toast.makeText(context, R.string.sam_location_old, Toast.LENGTH_SHORT).show();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastLocation;
    }

    @Nullable
    public static Location getFreshStoredLocation(Context context) {
        // Same fallback as getStoredLocation, but it reads the pre-login location table, and a
        // stored row older than 4,600,000 ms (about 77 minutes) yields null. A live passive fix
        // still wins regardless of its age.
        Location lastLocation = lookupLastLocation(context, true);
        if (lastLocation == null) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(SamContract.PreloginLocColumns.contentUri,
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                lastLocation = new Location(LocationManager.PASSIVE_PROVIDER);
                lastLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                lastLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
                lastLocation.setTime(cursor.getLong(cursor.getColumnIndex("updated")));
                Toast.makeText(context, R.string.sam_location_old, Toast.LENGTH_SHORT).show();
                // Only return locations that are less than 1.3 hour old (just under an hour and a half)
                if ((System.currentTimeMillis() - lastLocation.getTime()) > 4600000L) {
                    lastLocation = null;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastLocation;
    }

    // Static, short-term
    @Nullable
    public static Location getLastLocation(Context context) {
        // Returns the passive provider's last fix only if it is at most one hour old; otherwise it
        // returns null.
        return lookupLastLocation(context, false);
    }

    @Nullable
    public static Location lookupLastLocation(Context context, boolean ignoreAge) {
        Location lastLocation = null;
        try {
            LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lastLocation = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            AppLog.logError(logTag, "Security Exception trying to get location.", e);
        }

        if (!ignoreAge && (lastLocation != null)) {
            // Only return updates that are less than an hour old.
            if ((System.currentTimeMillis() - lastLocation.getTime()) > 3600000L) {
                lastLocation = null;
            }
        }
        return lastLocation;
    }

    /**
     * Sharing is off when logged out or when the privacy range preference is "0". A missing
     * preference counts as "2", which is on.
     */
    public static boolean isLocationSharingEnabled(Context context) {
        // Login is checked first, so the preference is not read while logged out.
        return Session.getInstance().isLoggedIn() &&
                !"0".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("privacy_location_range", "2"));
    }

    public static void saveByChanceLocation(ContentResolver resolver, double lat, double lng) {
        ContentValues values = new ContentValues();
        values.put("byChanceLongitude", lng);
        values.put("byChanceLatitude", lat);
        // The coordinates go to the by-chance command URI with no selection; the number of rows
        // updated is not checked.
        resolver.update(SamContract.CommandUris.updateByChanceUri, values, null, null);
    }

    public static boolean saveRecentLocation(ContentResolver resolver, double lat, double lng,
                                             long timestamp) {

        // Throttle check: if the first row of the pre-login table was updated less than 15 minutes
        // (900,000 ms) before now, the write is skipped and false is returned. The comparison uses
        // the current clock, not the timestamp passed in.
        Cursor cursor = resolver.query(SamContract.PreloginLocColumns.contentUri,
                SamContract.LocUpdateColumns.projection, null, null, null);

        // With no cursor the write still goes ahead, as if no earlier update existed.
        if (cursor == null) {
            AppLog.logError(logTag, "Cursor is null! Assuming no previous update has been done.",
                    new IllegalStateException());
        } else {
            if (cursor.moveToFirst()) {
                long lastUpdate = cursor.getLong(cursor.getColumnIndex(
                        "updated"
                ));
                cursor.close();

                if ((System.currentTimeMillis() - lastUpdate) < (15 * 1000L * 60)) {
                    return false;
                }
            } else {
                cursor.close();
            }
        }


        ContentValues values = new ContentValues();
        values.put("lat", lat);
        values.put("lon", lng);
        values.put("updated", timestamp);

        // The update has no selection, so it targets the whole table. true means the update was
        // issued, whatever number of rows it changed.
        resolver.update(SamContract.PreloginLocColumns.contentUri, values, null, null);
        return true;
    }

    public static boolean saveLocation(ContentResolver resolver, double lat, double lng,
                                       long timestamp) {
        // Foreground save: storeLocation applies the 15-minute throttle against the
        // location-update table.
        return storeLocation(resolver, lat, lng, timestamp, false);
    }

    public static boolean storeLocation(ContentResolver resolver, double lat, double lng,
                                        long timestamp, boolean background) {

        // Background callers skip the throttle, so every fix they deliver is written. Foreground
        // callers are limited to one write every 15 minutes, judged by the stored "updated" value.
        if (!background) {
            Cursor cursor = resolver.query(SamContract.LocUpdateColumns.contentUri,
                    SamContract.LocUpdateColumns.projection, null, null, null);

            if (cursor == null) {
                AppLog.logError(logTag, "Cursor is null! Assuming no previous update has been done.",
                        new IllegalStateException());
            } else {
                if (cursor.moveToFirst()) {
                    long lastUpdate = cursor.getLong(cursor.getColumnIndex(
                            "updated"
                    ));
                    cursor.close();

                    if ((System.currentTimeMillis() - lastUpdate) < (15 * 1000L * 60)) {
                        return false;
                    }
                } else {
                    cursor.close();
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put("lat", lat);
        values.put("lon", lng);
        values.put("updated", timestamp);

        // As with the pre-login table, the update has no selection, and true only means the update
        // was issued.
        resolver.update(SamContract.LocUpdateColumns.contentUri, values, null, null);
        return true;
    }

    public static boolean savePhysicalAddressLocation(ContentResolver resolver, double lat, double lng,
                                                      long timestamp) {

        // The throttle state lives in the "preferences_physical_address" store and is read through
        // the application context, not the resolver. -1 means no earlier update, so the first call
        // always writes.
        SharedPreferences preferences = SAMApplication.getAppContext().getSharedPreferences("preferences_physical_address", Context.MODE_PRIVATE);
        long lastUpdate = preferences.getLong("lastUpdateTime", -1);
        if (lastUpdate != -1) {
            // Writes are at most once per 48 hours (172,800,000 ms). The stored value is the
            // timestamp argument, so a caller passing an old timestamp shortens the wait.
            if ((System.currentTimeMillis() - lastUpdate) < 1000L * 60 * 60 * 48) {
                return false;
            }
        }

        preferences = SAMApplication.getAppContext().getSharedPreferences("preferences_physical_address", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();
        // The timestamp is committed before the provider update, so the 48-hour window starts even
        // if that update changes nothing.
        prefEditor.putLong("lastUpdateTime", timestamp);
        prefEditor.commit();

        ContentValues values = new ContentValues();
        values.put("lat", lat);
        values.put("lon", lng);
        values.put("updated", timestamp);

        resolver.update(SamContract.LocUpdateColumns.locationNameUri, values, null, null);
        return true;
    }

    public static void requestBackgroundUpdate(Context context) {
        // Using the application context means the finder never asks for permission, because its
        // permission prompt only runs for an Activity. The finder is created here, so this must
        // run on a thread with a Looper, or the Handler inside it throws.
        final Context appContext = context.getApplicationContext();

        // showErrors is false and the timeout is 60 seconds. Success writes with background=true,
        // which bypasses the 15-minute throttle. Failure only logs the status code carried in
        // arg1.
        GpsUtil.startLocationFinder(appContext, false, 60000L, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Location location = (Location)msg.obj;
                storeLocation(
                        appContext.getContentResolver(),
                        location.getLatitude(),
                        location.getLongitude(),
                        location.getTime(),
                        true
                );
                return true;
            }
        }, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                AppLog.logWarning(logTag, "Failed background location update, status: " + msg.arg1, null);
                return true;
            }
        });
    }

    // Schedules the GPS updates unless the database is corrupt
    static void scheduleIfDatabaseOk(Context context) {
        // If SAMApplication.verifyDatabase fails, the method logs and returns without touching the
        // schedule. Otherwise the schedule follows the current sharing setting.
        if (!((SAMApplication) context.getApplicationContext()).verifyDatabase()) {
            AppLog.logWarning(logTag, "Aborting run: Database corrupt", null);
            return;
        }
        updateGpsSchedule(context, null);
    }

    /**
     * @param context
     * @param showErrors
     * @param timeout
     * @param successCallback
     * @param failureCallback
     * @see LocationFinder#buildResultMessage(Location, int)
     */
    public static LocationFinder startLocationFinder(Context context, boolean showErrors, long timeout, Handler.Callback successCallback, Handler.Callback failureCallback) {
        // Registration starts inside this call. The finder is returned so the caller can stop it
        // early.
        LocationFinder finder = new LocationFinder(context, showErrors, successCallback, failureCallback);
        finder.requestUpdates(timeout);
        return finder;
    }

    /**
     * One location request. The listener and the timeout runnable both remove updates before
     * calling back, so a fix, an out-of-service provider, the loss of every provider, or the
     * timeout ends the request. A temporarily unavailable provider only reports a failure and
     * keeps listening. Callers can therefore get several failure callbacks, and even a success
     * after a failure. Callbacks run on the thread whose looper drives the listener and the
     * timeout handler.
     */
    public static final class LocationFinder {
        final Context context;
        final boolean showErrors;
        final Handler.Callback successCallback;
        final Handler.Callback failureCallback;

        final LocationManager locationManager;
        final LocationListener locationListener;

        /**
         * Bound to the looper of the thread that builds the finder; the timeout runs there.
         */
        final Handler timeoutHandler = new Handler();
        final Runnable timeoutRunnable;

        private LocationFinder(
                Context context,
                boolean showErrors,
                Handler.Callback successCallback,
                Handler.Callback failureCallback
        ) {
            this.showErrors = showErrors;
            this.context = context;
            this.successCallback = successCallback;
            this.failureCallback = failureCallback;

            locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

            if (context instanceof Activity) {
                // The permission request is fired with request code 3 and not awaited.
                // requestUpdates runs immediately afterwards, and any SecurityException from it is
                // caught and logged there.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Prompt for permission
                    ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                }
            }

            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {

                        AppLog.logDebug(logTag, "Location received: " + location.getLatitude() + ", " + location.getLongitude(), null);
                        // The timeout is cancelled first so it cannot report a failure after this
                        // success. removeUpdates with the listener drops its registration with
                        // every provider, so later fixes are not delivered.
                        timeoutHandler.removeCallbacks(LocationFinder.this.timeoutRunnable);
                        try {
                            locationManager.removeUpdates(this);
                        } catch(SecurityException e) {
                            // do nothing
                        }
                        successCallback.handleMessage(buildResultMessage(location, LOCATION_OK));

                    } else {
                        AppLog.logWtf(logTag, "Location received was null", null);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    switch (status) {
                        case LocationProvider.AVAILABLE:
                            AppLog.logVerbose(logTag, provider + " is now available.");
                            break;
                        case LocationProvider.OUT_OF_SERVICE:
                            AppLog.logInfo(logTag, provider + " is out of service.");
                            if (showErrors) {
                                // When showErrors is set, the user sees a toast naming the
                                // provider before the failure callback.
                                Toast.makeText(LocationFinder.this.context, context.getString(R.string.sam_sam_out_of_service, provider), Toast.LENGTH_LONG).show();
                            }
                            timeoutHandler.removeCallbacks(LocationFinder.this.timeoutRunnable);
                            try {
                                locationManager.removeUpdates(this);
                            } catch(SecurityException e) {
                                // do nothing
                            }
                            // An out-of-service provider ends the whole request, even if other
                            // providers are still registered.
                            failureCallback.handleMessage(buildResultMessage(null, LOCATION_FAIL_OUT_OF_SERVICE));
                            break;
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            AppLog.logInfo(logTag, provider + " is temporarily unavailable.");
                            if (showErrors) {
                                Toast.makeText(LocationFinder.this.context, context.getString(R.string.sam_sam_temporarily_unavailable, provider), Toast.LENGTH_LONG).show();
                            }
                            // The timeout and the listener stay active, so the request keeps
                            // running after this failure callback.
                            failureCallback.handleMessage(buildResultMessage(null, LOCATION_FAIL_TEMPORARILY_UNAVAILABLE));
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {
                    AppLog.logDebug(logTag, provider + " has been disabled.", null);
                    // Losing one provider is fine while another non-passive provider is still
                    // enabled. The request fails only when none is left.
                    if (!hasEnabledProvider(locationManager)) {
                        timeoutHandler.removeCallbacks(LocationFinder.this.timeoutRunnable);
                        try {
                            locationManager.removeUpdates(this);
                        } catch(SecurityException e) {
                            // do nothing
                        }
                        failureCallback.handleMessage(buildResultMessage(null, LOCATION_FAIL_PROVIDER_DISABLED));
                    }
                }
            };

            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    AppLog.logWarning(logTag, "Giving up waiting on location!", null);
                    try {
                        // The listener is unregistered before the failure callback, so no fix can
                        // arrive after the timeout has been reported.
                        locationManager.removeUpdates(locationListener);
                    } catch(SecurityException e) {
                        // do nothing
                    }
                    failureCallback.handleMessage(buildResultMessage(null, LOCATION_FAIL_TIMEOUT));
                }
            };
        }

        /**
         * Cancels the pending timeout and unregisters the listener. Removing callbacks or a
         * listener that is already gone has no effect, so this may be called after a result; any
         * exception is swallowed.
         */
        public void stop() {
            try {
                timeoutHandler.removeCallbacks(timeoutRunnable);
                locationManager.removeUpdates(locationListener);
            } catch(Exception e) {
                // can't do much
            }
        }

        protected void requestUpdates(long timeout) {

            Criteria criteria = new Criteria();
            // Only providers that are enabled and need no cost are listed. The passive provider is
            // dropped and the network provider is moved to the front, ahead of the others.
            criteria.setCostAllowed(false);

            // Get a list of all the suitable providers, in priority order.
            ArrayList<String> providerNames = new ArrayList<String>();
            for (String name : locationManager.getProviders(criteria, true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(name)) {
                    if (LocationManager.NETWORK_PROVIDER.equals(name)) {
                        providerNames.add(0, name);
                    } else {
                        providerNames.add(name);
                    }
                }
            }

            // With no usable provider the failure is reported at once and no timeout is posted.
            if (providerNames.size() == 0) {
                failureCallback.handleMessage(buildResultMessage(null, LOCATION_FAIL_PROVIDER_DISABLED));
                return;
            }

            // Request location updates from all the suitable providers
            for (String providerName : providerNames) {
                AppLog.logVerbose(logTag, "Requesting updates from " + providerName);
                try {
                    if (locationManager != null) {
                        AppLog.logVerbose(logTag, "Requesting updates from " + providerName + " using requestLocationUpdates");
                        // A minimum time and distance of 0 ask for every fix. The first fix from
                        // any provider completes the request.
                        locationManager.requestLocationUpdates(providerName, 0, 0, locationListener);
                    }
                } catch (SecurityException e) {
                    AppLog.logError(logTag, "Error:: " + e.toString(), null);
                } catch (NullPointerException e) {
                    AppLog.logError(logTag, "Error:: " + e.toString(), null);
                }
            }

            // The timeout is posted even if every registration threw, so the failure callback
            // still fires after the timeout in milliseconds.
            timeoutHandler.postDelayed(timeoutRunnable, timeout);
        }

        /**
         * @param location Only if status is LOCATION_OK
         * @param status one of:
         *               <ul>
         *               <li>LOCATION_OK</li>
         *               <li>LOCATION_FAIL_PROVIDER_DISABLED</li>
         *               <li>LOCATION_FAIL_OUT_OF_SERVICE</li>
         *               <li>LOCATION_FAIL_TEMPORARILY_UNAVAILABLE</li>
         *               <li>LOCATION_FAIL_TIMEOUT</li>
         *               </ul>
         */
        protected static Message buildResultMessage(Location location, int status) {
            // The location goes in obj, which is null for failures, and the status code goes in
            // arg1, the same place the background failure callback logs it from.
            Message msg = new Message();
            msg.obj = location;
            msg.arg1 = status;
            return msg;
        }
    }

    /**
     * Status codes carried in arg1 of result messages. 0 is the only success value.
     */
    final public static int LOCATION_OK = 0;
    final public static int LOCATION_FAIL_PROVIDER_DISABLED = 1;
    final public static int LOCATION_FAIL_OUT_OF_SERVICE = 2;
    final public static int LOCATION_FAIL_TIMEOUT = 3;
    final public static int LOCATION_FAIL_TEMPORARILY_UNAVAILABLE = 4;
}
