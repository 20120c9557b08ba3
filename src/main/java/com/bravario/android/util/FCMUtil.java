/*
 * Manages the device's Firebase messaging token and turns incoming data messages into
 * notifications. registerInBackground reuses a token kept in the "gcm_prefs" preferences while
 * getStoredRegistrationId still accepts it; otherwise it asks FirebaseInstanceId for one, and
 * onNewToken hands a refreshed token to registerTokenInBackground. Each registration path stores
 * the token with the app version and a timestamp, then inserts it at the register-GCM command URI
 * when a session is logged in. unregisterFromGcm deletes the instance ID and clears those
 * preferences, and onMessageReceived builds a notification and an analytics event from the message
 * data.
 */
package com.bravario.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.model.NotificationData;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.data.provider.SamContract;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Use this class to register to Google Cloud Messaging (GCM) for
 * push notifications.
 */
public class FCMUtil extends FirebaseMessagingService {


    /**
     * Logging tag.
     */
    static final String TAG =
            "SAM" + FCMUtil.class.getSimpleName();
    /**
     * Seeded with the clock value cut to an int, so a restarted process is unlikely to reuse the
     * ids of an earlier run; incrementAndGet keeps ids distinct within one run, even across
     * threads.
     */
    private static final AtomicInteger sNextNotificationId = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Registers the device in the background, reusing a stored registration
     * key when it is still valid. Returns false if registration was not started.
     */
    public static boolean registerInBackground(final Context context)
    {
        // Both checks run on the caller's thread and return false without starting any task.
        if (!QueryService.isOnline(context)) {
            AppLog.logWarning(TAG, "Aborting GCM registration: No data connection.", null);
            return false;
        }
        if (!AppHelper.isPlayServicesAvailable(context)) {
            return false;
        }
        AppLog.logInfo(TAG, "Attempting to register for GCM.");
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try {
                    // A non-empty stored token was judged fresh by getStoredRegistrationId,
                    // meaning the same or a newer app version and under 30 days old. It is written
                    // back with a new timestamp, which restarts that 30-day window.
                    if (!TextUtils.isEmpty(getStoredRegistrationId(context))) {
                        final String regId = getStoredRegistrationId(context);
                        if (!TextUtils.isEmpty(regId)) {
                            AppLog.logInfo(TAG, "Successfully registered for GCM.");
                            if (regId == null) {
                                throw new IllegalArgumentException("RegistrationID may not be null.");
                            }

                            Integer appVersion = AppHelper.getAppVersionCode(context);;
                            if (appVersion != null)
                            {
                                // clear() drops every other key in gcm_prefs before the three
                                // values are written, and commit writes synchronously. When the
                                // version code is unavailable, nothing is stored, yet the token is
                                // still forwarded below.
                                context.getSharedPreferences(
                                        "gcm_prefs", Context.MODE_PRIVATE)
                                        .edit()
                                        .clear()
                                        .putString("regID", regId)
                                        .putInt("version", appVersion)
                                        .putLong("lastRegistration", System.currentTimeMillis())
                                        .commit();
                            }

                            // Without a logged-in session the token is only stored; the insert at
                            // the command URI is the only way it reaches the register command
                            // here.
                            if (Session.getInstance()
                                    .isLoggedIn()) {
                                // Immediately pass the key on to the register command
                                ContentResolver cr = context.getContentResolver();
                                ContentValues cv = new ContentValues();
                                cv.put("registrationKey", regId);
                                cr.insert(SamContract.CommandUris.registerGcmUri, cv);
                            }
                        } else {
                            AppLog.logError(TAG, "GCM returned a blank token!", null);
                        }
                    }
                    else
                    {
                        // No usable stored token, so a fresh one is requested. getInstanceId is
                        // asynchronous: the listener below runs once the task completes, by
                        // default on the main thread, and doInBackground returns without waiting
                        // for it. Exceptions inside the listener therefore fall outside this try
                        // block.
                        final FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
                        // Request a token for the default sender
                        firebaseInstanceId.getInstanceId()
                                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {

                                // From here the steps match the stored-token branch above: store
                                // the token with the version and a timestamp, then forward it when
                                // logged in.
                                final String newToken = instanceIdResult.getToken();
                                AppLog.logError("newToken", newToken, null);

                                final String regId = newToken;
                                if (!TextUtils.isEmpty(regId)) {
                                    AppLog.logInfo(TAG, "Successfully registered for GCM.");
                                    if (regId == null) {
                                        throw new IllegalArgumentException("RegistrationID may not be null.");
                                    }

                                    Integer appVersion = AppHelper.getAppVersionCode(context);;
                                    if (appVersion != null)
                                    {
                                        context.getSharedPreferences(
                                                "gcm_prefs", Context.MODE_PRIVATE)
                                                .edit()
                                                .clear()
                                                .putString("regID", regId)
                                                .putInt("version", appVersion)
                                                .putLong("lastRegistration", System.currentTimeMillis())
                                                .commit();
                                    }

                                    if (Session.getInstance()
                                            .isLoggedIn()) {
                                        // Immediately pass the key on to the register command
                                        ContentResolver cr = context.getContentResolver();
                                        ContentValues cv = new ContentValues();
                                        cv.put("registrationKey", regId);
                                        cr.insert(SamContract.CommandUris.registerGcmUri, cv);
                                    }
                                } else {
                                    AppLog.logError(TAG, "GCM returned a blank token!", null);
                                }

                            }
                        });
                    }
                } catch (Exception e) {
                    AppLog.logError(TAG, "Failed to register for GCM!", e);
                }
                return null;
            }
        }.execute(null, null, null);
        // True only means the task was queued; whether registration worked shows up only in the
        // log.
        return true;
    }

    /**
     * Returns an empty string whenever a fresh token is needed: after an app upgrade, when the
     * stored token is older than 30 days, or when none is stored.
     */
    public static String getStoredRegistrationId(Context ctx) {
        Integer appVersion = AppHelper.getAppVersionCode(ctx);
        SharedPreferences prefs = ctx.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE);

        // If the version has recently changed, then discard the stored registration key
        if (appVersion != null) {
            // Defaulting to the current version means a missing version key never counts as an
            // upgrade; a stored version newer than the current one also keeps the token.
            int storedVersion = prefs.getInt("version", appVersion);
            if (storedVersion < appVersion) {
                return "";
            }
        }

        // If the registration key is old, generate a new one.
        long lastTime = prefs.getLong("lastRegistration", 0L);
        // MIN_IN_MILLI is a long, so 30*24*60 (43,200) is widened before it is multiplied by
        // 60,000. The 30-day span, 2,592,000,000 ms, therefore stays within a long and does not
        // overflow int, whose limit is about 2,147,000,000.
        long MIN_IN_MILLI = 1*60*1000;
        long DAYS_30_IN_MILLI = 30*24*60*MIN_IN_MILLI;
        // With no stored timestamp, lastTime is 0, so the elapsed time is the whole clock value
        // and this check returns an empty string.
        if (System.currentTimeMillis()-lastTime > DAYS_30_IN_MILLI) {
            return "";
        }

        return prefs.getString("regID", "");
    }

    /**
     * Unregisters the device from GCM. If done in background, need to be aware
     * that the running task will not finish if the app is closed or halted.
     */
    @SuppressWarnings("deprecation")
    public static void unregisterFromGcm(final Context context) {
        AppLog.logInfo(TAG, "Attempting to unregister for GCM.");
        // Do on a background thread, since a slow network connection will
        // cause the app to hang if on the UI thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
                    // Deleting the instance ID must not happen on the main thread
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        // A call on the main thread is turned into an IOException, so the catch
                        // below logs it and the preferences are left as they are.
                        throw new IOException("MAIN_THREAD");
                    }
                    firebaseInstanceId.deleteInstanceId();

                    // Reached only when deleteInstanceId returned without throwing. With the keys
                    // gone, getStoredRegistrationId reads lastRegistration as 0 and returns an
                    // empty string, so the next registration requests a fresh token.
                    context.getSharedPreferences(
                            "gcm_prefs",
                            Context.MODE_PRIVATE)
                            .edit()
                            .clear()
                            .commit();
                } catch (IOException e) {
                    AppLog.logError(TAG, "Failed to unregister from GCM!", e);
                }
                return null;
            }
        }.execute(null, null, null);
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.logDebug(TAG,"From: " + remoteMessage.getFrom(),null);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            AppLog.logDebug(TAG,"Message data payload: " + remoteMessage.getData(),null);
            // Only a data payload produces a notification; a message that carries just a
            // notification payload is logged below and nothing else.
            showNotification(remoteMessage);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AppLog.logDebug(TAG,"Message Notification Body: " + remoteMessage.getNotification().getBody(),null);
        }
    }

    @Override
    public final void onNewToken(String s) {
        AppLog.logDebug(TAG,"Refreshed token: " + s,null);
        AppLog.logInfo(TAG, "Attempting to register for GCM.");
        // The refreshed token goes through the same store-and-forward steps as
        // registerInBackground, on a background task and with this service as the context.
        registerTokenInBackground(s);
    }

    private void registerTokenInBackground(final String token)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try {
                    // An empty or null token is ignored without any log entry.
                    if (!TextUtils.isEmpty(token)) {
                        final String regId = token;
                        if (!TextUtils.isEmpty(regId)) {
                            AppLog.logInfo(TAG, "Successfully registered for GCM.");
                            if (regId == null) {
                                throw new IllegalArgumentException("RegistrationID may not be null.");
                            }

                            Integer appVersion = AppHelper.getAppVersionCode(FCMUtil.this);
                            if (appVersion != null)
                            {
                                // Uses the service's own preferences and content resolver, which
                                // reach the same named gcm_prefs file and command URI as the
                                // static methods.
                                getSharedPreferences(
                                        "gcm_prefs", Context.MODE_PRIVATE)
                                        .edit()
                                        .clear()
                                        .putString("regID", regId)
                                        .putInt("version", appVersion)
                                        .putLong("lastRegistration", System.currentTimeMillis())
                                        .commit();
                            }

                            if (Session.getInstance()
                                    .isLoggedIn()) {
                                // Immediately pass the key on to the register command
                                ContentResolver cr = getContentResolver();
                                ContentValues cv = new ContentValues();
                                cv.put("registrationKey", regId);
                                cr.insert(SamContract.CommandUris.registerGcmUri, cv);
                            }
                        } else {
                            AppLog.logError(TAG, "GCM returned a blank token!", null);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError(TAG, "Failed to register for GCM!", e);
                }
                return null;
            }
        }.execute(null, null, null);
    }

    private void showNotification(RemoteMessage remoteMessage) {

        Session.getInstance().isLoggedIn();

        AppLog.logDebug(TAG,"Message From: " + remoteMessage.getFrom(),null);
        AppLog.logDebug(TAG,"Message To: " + remoteMessage.getTo(),null);
        AppLog.logDebug(TAG,"Message Type: " + remoteMessage.getMessageType(),null);
        AppLog.logDebug(TAG,"Message Data: " + remoteMessage.getData(),null);
        AppLog.logDebug(TAG,"Message Notification: " +  remoteMessage.getNotification(),null);

        // The message data map is copied key by key into a Bundle, the form that
        // NotificationData.fromBundle reads.
        Bundle dataBundle = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet())
        {
            dataBundle.putString(entry.getKey(), entry.getValue());
        }

        // The parsed notification type becomes the analytics action, and the session's premium
        // flag picks the label, "Premium" or "Free User", for the event sent after the
        // notification is shown.
        NotificationData nd = NotificationData.fromBundle(dataBundle);
        // Each message gets the next id from a counter, so notifications do not replace each other.
        NotificationHelper.showNotification(this,"SAM Message",nd,sNextNotificationId.incrementAndGet());
        // Send to Analytics
        SAMApplication app = (SAMApplication)getApplicationContext();
        // Build and send hit.
        app.getTracker().send(new HitBuilders.EventBuilder().setCategory("Android:GCM Notification").setAction(nd.type).setLabel(Session.getInstance().isPremium() ? "Premium" : "Free User").build());
    }
}
