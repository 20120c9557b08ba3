/*
 * Handles an alarm broadcast by finding the device's current location and storing it through
 * GpsUtil. onReceive checks the trigger, the database and the sharing setting. It then either
 * starts a LocationFinder, whose first callback stores a fix and whose second falls back to the
 * last known location, or falls back at once when no provider is enabled. The context and the
 * pending finder are kept in fields so those later callbacks can reach them.
 */
package com.bravario.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.bravario.android.SAMApplication;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.GpsUtil;

/**
 * Acts as a custom handler of a pending intent, when the GPS is available in the phone.
 * When we receive it, we search for one last location and update the SAM service with it.
 */
public class ServiceGpsUpdater extends BroadcastReceiver
{
	private final static String TAG =
		"SAM" + ServiceGpsUpdater.class.getSimpleName();

	/**
	 * Set in onReceive before any finder starts; the finder callbacks reach it through
	 * updateFromLocation.
	 */
	protected Context context = null;
	protected LocationManager locationManager;
	protected GpsUtil.LocationFinder pendingCheck;
	
	/**
	 * Stops the running finder, if there is one, and clears the field, so a repeated call does
	 * nothing more.
	 */
	private void cancelPendingCheck()
	{
		if (pendingCheck != null) {
			pendingCheck.stop();
		}

		pendingCheck = null;
	}

	protected final void updateFromLocation(Location l)
	{
		if (l != null) {
			AppLog.logInfo(TAG, "Got location; updating SAM service.");
			
			// The finder is stopped before saving, so it delivers no further location for this
			// check.
			cancelPendingCheck();
			GpsUtil.saveByChanceLocation(context.getContentResolver(), l.getLatitude(), l.getLongitude());
			GpsUtil.saveLocation(context.getContentResolver(), l.getLatitude(), l.getLongitude(), l.getTime());
			GpsUtil.savePhysicalAddressLocation(context.getContentResolver(), l.getLatitude(), l.getLongitude(), l.getTime());
		}
	}

	protected final void useLastKnownLocation()
	{
		cancelPendingCheck();

		Location l = GpsUtil.getLastLocation(context);
		updateFromLocation(l);
		if (l == null) {
			AppLog.logInfo(TAG, "No location or providers; cannot update SAM service.");
		} else {
			AppLog.logInfo(TAG, "No location or providers; fell back to last known location.");
		}
	}

	@Override
	public void onReceive(Context _context, Intent intent)
	{
		// Only broadcasts that carry the alarm count extra, which AlarmManager adds to its
		// deliveries, go on; anything else is logged and dropped.
		if (!intent.hasExtra(Intent.EXTRA_ALARM_COUNT)) {
			AppLog.logWarning(TAG, "Unexpected trigger?", null);
			return;
		}
		
		// Verify database first...
        if (!((SAMApplication) _context.getApplicationContext()).verifyDatabase()) {
        	AppLog.logWarning(TAG, "Aborting location check: "+
    			"Database corrupt", null);
            return;
        }

		// The count includes this delivery, so a count of 3 logs 2 skipped wake-ups.
		AppLog.logInfo(TAG, "Starting GPS check after " + 
			(intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, 0) - 1) + " skipped wake-ups.");
		
		this.context = _context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		if (locationManager == null)
		{
			AppLog.logError(TAG, "Service is running but preferences say it shouldn't!", null);
			return;
		}
		if (!GpsUtil.isLocationSharingEnabled(context))
		{
			AppLog.logError(TAG, "Service is running but preferences say it shouldn't!", null);
			return;
		}
		
		// Start the LocationFinder
		if (GpsUtil.hasEnabledProvider(locationManager)) {
			pendingCheck = GpsUtil.startLocationFinder(context, false, 60000L,
				new Handler.Callback() {
					@Override
					public boolean handleMessage(Message message) {
						final Location loc = (Location) message.obj;
						updateFromLocation(loc);
						return true;
					}
				},
				new Handler.Callback() {
					@Override
					public boolean handleMessage(Message message) {
						useLastKnownLocation();
						return true;
					}
				}
			);
		} else {
			useLastKnownLocation();
		}
	}
}
