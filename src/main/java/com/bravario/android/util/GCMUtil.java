/*
 * Handles push messaging through Google Cloud Messaging. A broadcast receiver turns incoming
 * messages into user notifications, and static helpers register and unregister the device. The
 * registration token is cached in private shared preferences, together with the app version code
 * and the time it was saved. getGCMToken treats the token as valid only while both of these still
 * hold, and registerForGCM uses that check to decide whether a new background registration is
 * needed. After a successful registration the token is also inserted through the app's content
 * provider, but only when isSignedIn finds a username.
 */
package com.bravario.android.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.model.NotificationData;
import com.bravario.android.data.provider.SamContent;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GCMUtil extends BroadcastReceiver {
	private static final String TAG = "SAM" + GCMUtil.class.getSimpleName();
	public static final String GCM_REGISTRATION_KEY = "registrationKey";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	protected static final String GCM_PREFS_NAME = "gcm_prefs";
	/**
	 * The 1000L literal makes this long arithmetic. The result is 2,592,000,000 ms, which is above
	 * the int maximum of 2,147,483,647.
	 */
	protected static final long MAX_TOKEN_AGE = 1000L * 60 * 60 * 24 * 30; // 30 days
	/**
	 * Seeded from the clock truncated to int, so the start value can be negative. incrementAndGet
	 * gives each notification in this process its own id, even across threads.
	 */
	private static final AtomicInteger sNextNotificationId = new AtomicInteger((int) System.currentTimeMillis());

	@Override
	public void onReceive(Context context, Intent intent) {
		// When no user is signed in, the method returns before any handling and also before
		// setResultCode.
		if (!isSignedIn(context))
		  return;
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String type = gcm.getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(type)) {
			// Deleted-message events are only logged; the user sees nothing.
			Log.w(TAG, "GCM deleted messages: "+intent.getExtras().toString());
		}
		else {
			Bundle extras = intent.getExtras();
			// Registration and unregistration callbacks carry no message to show
			if (!extras.containsKey("registration_id") && !extras.containsKey("unregistered")) {
				Log.v(TAG, "Received GCM message with keys: "+extras.keySet().toString()+
						" and data: "+extras.toString());
				// Only extras with a "body" key produce a notification. NotificationData is built
				// from the whole extras bundle, not just the body.
				if (extras.containsKey("body")) {
					NotificationData nData = new NotificationData(intent.getExtras());
					// Each message gets the next id from a counter, so notifications do not replace each other.
					int notificationId = sNextNotificationId.incrementAndGet();
					NotifUtil.notifyUser(context.getApplicationContext(), "SAM Message", nData, notificationId);
				}
				else
					Log.wtf(TAG, "Body is present but null.");
			}
		}
		// Sets the result of the broadcast as handled. This is reached for every message type once
		// the sign-in check passes.
		setResultCode(Activity.RESULT_OK);
	}

	/* Return the cached token at most 30 days old and for the current app version. Otherwise, ''. */
	public static String getGCMToken(Context context) {
		// A null version code skips the version check, so only the age check applies.
		Integer versionCode = AppUtil.getAppVersionCode(context);
		SharedPreferences prefs = context.getSharedPreferences(GCM_PREFS_NAME, Context.MODE_PRIVATE);
		if (versionCode != null) {
			// The current version is the default, so a missing "version" entry counts as up to
			// date. Only a version stored lower than the current one rejects the token.
			int oldVersion = prefs.getInt("version", versionCode);
			if (oldVersion < versionCode)
			  return "";
		}
		// With no saved time the default is 0. The age is then the whole clock value, far above
		// MAX_TOKEN_AGE, so "" is returned.
		long lastRegistered = prefs.getLong("lastRegistration", 0L);
		if ((System.currentTimeMillis() - lastRegistered) > MAX_TOKEN_AGE) //Too old!
			return "";
		String regID = prefs.getString("regID", "");
		return regID;
	}

	public static boolean saveGCMToken(Context context, String registrationID) {
		boolean success = false;
		if (registrationID == null) throw new IllegalArgumentException("RegistrationID may not be null.");
		Integer versionCode = AppUtil.getAppVersionCode(context);
		if (versionCode != null) {
			// clear() drops every key in gcm_prefs before the three new ones are written, so the
			// file only ever holds one token's data. Nothing is written when the version code is
			// null.
			SharedPreferences.Editor editor = context.getSharedPreferences(GCM_PREFS_NAME, Context.MODE_PRIVATE)
					.edit().clear().putString("regID", registrationID).putInt("version", versionCode)
					.putLong("lastRegistration", System.currentTimeMillis());
			// commit() writes synchronously and returns whether the write succeeded. That result
			// becomes the return value.
			success = editor.commit();
		}
		return success;
	}

	/**
	 * Returns true when a cached token is still valid or a background registration has been
	 * started. Returns false when the sender id is empty or Play services fail the check.
	 */
	public static boolean registerForGCM(final Context context) {
		boolean willRegister = false;
		if (!TextUtils.isEmpty(SENDER_ID)) {
			try {
				// The IllegalStateException and any exception from the availability call land in
				// the same catch. Both abort with false.
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) !=
						ConnectionResult.SUCCESS) {
					throw new IllegalStateException("GPlay Services not available or not ready.");
				}
			} catch (Exception e) {
				Log.e(TAG, "Device or manifest does not pass GCM validation; aborting registration.", e);
				return willRegister;
			}
			if (!TextUtils.isEmpty(getGCMToken(context))) {
				willRegister = true;
			}
			else {
				Log.i(TAG, "Attempting to register for GCM.");
				// gcm.register does blocking network I/O, so it runs on an AsyncTask thread and
				// not on the caller's thread.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... args) {
						try {
							GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
							String regID = gcm.register(SENDER_ID);
							if (!TextUtils.isEmpty(regID)) {
								Log.i(TAG, "Successfully registered for GCM.");
								// The token is cached first, and the boolean result is ignored.
								// The provider insert below happens only if a user is signed in at
								// that moment; otherwise only the local cache holds the token.
								saveGCMToken(context, regID);
								if (isSignedIn(context)) {
									ContentResolver cr = context.getContentResolver();
									ContentValues cv = new ContentValues();
									cv.put(GCM_REGISTRATION_KEY, regID);
									cr.insert(SamContent.FakeDao.REGISTER_GCM_URI, cv);
								}
							}
							else
								Log.e(TAG, "GCM returned a blank token!");
						} catch (IOException e) {
							Log.e(TAG, "Failed to register for GCM!", e);
						}
						return null;
					}
				}.execute(null, null, null);
				// True here means registration was started, not that it succeeded. Failures are
				// only logged inside the task.
				willRegister = true;
			}
		}
		return willRegister;
	}

	public static void unregisterFromGCM(final Context context) {
		Log.i(TAG, "Attempting to unregister for GCM.");
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					// Preferences are cleared only after unregister() returns. On IOException the
					// cached token stays, and getGCMToken keeps returning it.
					gcm.unregister();
					SharedPreferences.Editor editor = context.getSharedPreferences(GCM_PREFS_NAME, Context.MODE_PRIVATE)
							.edit().clear();
					editor.commit();
				}
				catch(IOException e) {
					Log.e(TAG, "Failed to unregister from GCM!", e);
				}
				return null;
			}
		}.execute(null, null, null);
	}

	private static boolean isSignedIn(Context context) {
		// The application context must be a SAMApplication, or the cast throws. An empty or null
		// username counts as signed out.
		return !TextUtils.isEmpty(((SAMApplication)context.getApplicationContext()).getUsername());
	}
}
