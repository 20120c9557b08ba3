/*
 * Runs the app's REST calls in the background. Callers enqueue an Intent carrying an integer
 * "command", extras and a ResultReceiver, and onHandleWork hands it to a shared thread pool.
 * CommandRunnable then maps the command to an endpoint under HOST and to a GET, POST, PUT or
 * DELETE. All four go through the application's data provider helper, and the code reads "data",
 * "resultCode" and "serverException" back from the per-command result Bundle. Progress reaches the
 * caller as receiver codes, mostly 0 when work starts, 1 on success, -1 on failure and -2 when no
 * network is connected. Some commands post-process responses first, such as the profile fetch with
 * its single discreet retry, the conversation list that pulls each changed thread, and message
 * sends that attach a stored photo.
 */
package com.bravario.android.data.provider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.model.LoginData;
import com.bravario.android.data.model.PhotoData;
import com.bravario.android.data.model.SearchCriteria;
import com.bravario.android.data.model.SentMessage;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.model.WinkMessage;
import com.bravario.android.profile.ConversationMessageConverter;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.FCMUtil;
import com.bravario.android.util.ImageHelper;
import com.bravario.android.util.ServiceMessageParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A JobIntentService whose onHandleWork only dispatches. The network work itself happens on the
 * RequestExecutor's pool threads through the inner CommandRunnable, which uses this instance's
 * HTTP helpers and cached session.
 */
public class QueryService extends JobIntentService {
    /**
     * Endpoints are appended directly to this value, so they are written without a leading slash.
     * The system property com.bravario.android.host points the app at another server.
     */
    static final String HOST = System.getProperty("com.bravario.android.host", "https://rest.dating-app.example/");
    /**
     * The geocoder (command 22); the system property com.bravario.android.geocode points it elsewhere.
     */
    public static final String GEOCODE_URL = System.getProperty("com.bravario.android.geocode",
            "https://maps.google.com/maps/api/geocode/json");
    /**
     * Fixed job id passed to enqueueWork. JobIntentService expects one id per service class, so
     * every enqueue for this service must use this value.
     */
    private static final int JOB_ID = 967419;

    /**
     * Reassigned from the application's data provider before every request and again in
     * onHandleWork, so it is always read fresh from the application rather than set once.
     */
    RequestExecutor requestExecutor = null;
    /**
     * Filled by getSession on first use and null until then.
     */
    private Session session;

    /**
     * Entry point for callers. The Intent should carry an int "command" and a ResultReceiver under
     * "receiver", because CommandRunnable reads both and calls the receiver directly.
     */
    public static void enqueue(Context context, Intent work) {
        enqueueWork(context, QueryService.class, JOB_ID, work);
    }

    /**
     * Returns the cached session, filling the cache from Session.getInstance() on the first call.
     * Later calls on this service reuse that same instance.
     */
    final Session getSession() {
        if (session != null) {
            return session;
        }
        return this.session = Session.getInstance();
    }

    /**
     * Any exception from the stored-token lookup is printed and swallowed, leaving the empty
     * string. Login still proceeds, just without a push token.
     */
    final String getFcmToken(){
        String token = "";
        try {
             token =FCMUtil.getStoredRegistrationId(getApplicationContext());
        }catch(Exception e){
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Loads a profile into result and returns true only when the JSON has both "username" and
     * "gender" and the request itself succeeded. The loop runs at most twice. A hidden profile
     * (username present, gender and messages absent) with the "special" extra set to
     * fetchDiscreetlyIfHidden is retried on the discreet path, and that extra is removed so the
     * retry cannot repeat. On failure "data" is removed and "message" carries user-facing text.
     */
    final boolean fetchProfile(String endpoint, Intent intent, Bundle result, String authorName) {
        boolean success;
        String message;
        while (true) {
            boolean fetched = get(endpoint, result, authorName);
            String resultString = result.getString("data");
            success = false;
            message = null;
            // An empty or missing body ends the loop with success false. The error text then comes
            // from serverException or from the generic service message below.
            if(TextUtils.isEmpty(resultString)){
                break;
            }
            JsonParser jParser = new JsonParser();
            JsonObject jsonObj = (JsonObject)jParser.parseString(resultString);
            // A body without "username" falls through to the break with success false. One with a
            // username but no gender is treated as a hidden or refused profile.
            if(jsonObj.has("username")) {
                if(!jsonObj.has("gender")) {
                    if(jsonObj.has("messages")) {
                        // Server-provided messages take priority over the local hidden-profile
                        // text.
                        message = ServiceMessageParser.getMessagesText(this, resultString);
                    } else if(!"fetchDiscreetlyIfHidden".equals(intent.getStringExtra("special"))){
                        message = this.getString(R.string.sam_profile_error_hidden);
                    } else {
                        // Hidden profile: retry once through the discreet endpoint
                        intent.removeExtra("special");
                        // Keeps only the last path segment, the target name. For example
                        // "user/profile/me/target" becomes "user/profile/target".
                        endpoint = "user/profile/" + endpoint.substring(endpoint.lastIndexOf('/') + 1);
                        continue;
                    }
                } else {
                    // Both JSON checks passed, but the HTTP outcome returned by get still decides
                    // success.
                    success = fetched;
                }
            }
            break;
        }
        if(!success) {
            // Falls back to the server's error text when the parsed body produced no message.
            if(message == null && !TextUtils.isEmpty(result.getString("serverException"))) {
                message = ServiceMessageParser.getMessagesText(this, result.getString("serverException"));
            }
            if(message == null) {
                // Only failures with no explanatory text at all are logged.
                AppLog.logError("SAMREST", "Failed to load or process profile for " + endpoint, null);
            }
            if(message == null) {
                message = this.getString(R.string.sam_service_error);
            }
            // Removing "data" means callers never see a partial profile after a failure.
            result.remove("data");
        }
        // On success message is still null, so receivers can tell an error by a non-null
        // "message".
        result.putString("message", message);
        return success;
    }

    /**
     * Refreshes the conversation list. For each interlocutor whose thread changed against the
     * "currentThreads" bundle in the caller's extras, it fetches that thread too. The receiver
     * sees 0, then 1 with "threadList" (the parsed list) and "threads" (one message array per
     * changed interlocutor). It sees -1 instead when the list request fails or cannot be
     * converted.
     */
    final void loadThreads(String username, Bundle extra, ResultReceiver receiver, Bundle result) {
        receiver.send(0, result);
        if (get("api/" + username + "/messenger/threads", result, "Get conv list")) {
            try {
                // A null extras bundle or a missing "currentThreads" is passed on as null. What
                // counts as changed then depends on ConversationMessageConverter.
                Bundle currentThreads = extra == null ? null : extra.getBundle("currentThreads");
                ContentValues[] rawThreads = ConversationMessageConverter.toThreadContentValues(
                        result.getString("data"));
                ArrayList<String> changedInterlocs = ConversationMessageConverter.changedInterlocutors(
                        rawThreads, currentThreads);

                Bundle threads = new Bundle();
                // One scratch bundle is reused for every thread. It is cleared first so one
                // thread's data or error fields cannot leak into the next.
                Bundle threadResult = new Bundle();
                for (String interlocutor : changedInterlocs) {
                    threadResult.clear();
                    // A null receiver keeps the per-thread fetches silent, so only the overall
                    // list reports progress.
                    if (loadThread(username, interlocutor, null, threadResult)) {
                        try {
                            threads.putParcelableArray(interlocutor,
                                    ConversationMessageConverter.toMessageContentValues(username,
                                            threadResult.getString("data")));
                        } catch (Exception e) {
                            // A thread that fails to fetch or convert is skipped. "threads" may
                            // then hold fewer entries than changedInterlocs, without failing the
                            // whole call.
                            AppLog.logError("SAMREST", "Couldn't decipher / deal with server c-thread response: ", e);
                        }
                    }
                }

                // The raw list JSON is dropped once it has been converted into the ContentValues
                // array.
                result.remove("data");
                result.putParcelableArray("threadList", rawThreads);
                result.putBundle("threads", threads);
                receiver.send(1, result);
                // Returning here skips the -1 below. That -1 is reached only by a failed GET or by
                // an exception during conversion.
                return;

            } catch (Exception e) {
                AppLog.logError("SAMREST", "Couldn't decipher / deal with server c-list response: ", e);
            }
        }
        receiver.send(-1, result);
    }

    /**
     * Fetches one conversation into result and returns whether it succeeded. A 404 becomes an
     * empty message list with resultCode 200, so a conversation that does not exist yet reads as
     * empty rather than failed. The receiver is optional: loadThreads passes null and checks the
     * return value instead.
     */
    final boolean loadThread(String username, String interlocutor, ResultReceiver receiver, Bundle result) {
        if (receiver != null) {
            receiver.send(0, result);
        }
        boolean success = get("api/" + username + "/messenger/thread/" + interlocutor, result, "Get a conv thread");
        if (!success && result.getInt("resultCode") == 404) {
            result.putString("data", ConversationMessageConverter.emptyMessagesListJson());
            result.putInt("resultCode", 200);
            success = true;
        }
        if (success) {
            if (receiver != null) {
                receiver.send(1, result);
            }
            return true;
        }
        if (receiver != null) {
            receiver.send(-1, result);
        }
        return false;
    }

    /**
     * Wraps a GET in the receiver protocol: 0 before the request, then 1 or -1 from get's return
     * value. The POST, PUT and DELETE wrappers below follow the same pattern.
     */
    final void getWithReceiver(String endpoint, ResultReceiver receiver, Bundle result, String authorName) {
        receiver.send(0, result);
        if(get(endpoint, result, authorName)) {
            receiver.send(1, result);
        } else {
            receiver.send(-1, result);
        }
    }

    /**
     * The payload goes through toBody, so a String is sent as-is and any other object as JSON.
     */
    final void postWithReceiver(String endpoint, ResultReceiver receiver, Bundle result, String authorName, Object payload) {
        receiver.send(0, result);
        if(post(endpoint, result, authorName, payload)) {
            receiver.send(1, result);
        } else {
            receiver.send(-1, result);
        }
    }

    /**
     * Same signalling as getWithReceiver for a PUT. A null payload becomes an empty body.
     */
    final void putWithReceiver(String endpoint, ResultReceiver receiver, Bundle result, String authorName, Object payload) {
        receiver.send(0, result);
        if(put(endpoint, result, authorName, payload)) {
            receiver.send(1, result);
        } else {
            receiver.send(-1, result);
        }
    }

    /**
     * Same signalling for a DELETE, which always sends an empty body.
     */
    final void deleteWithReceiver(String endpoint, ResultReceiver receiver, Bundle result, String authorName) {
        receiver.send(0, result);
        if(delete(endpoint, result, authorName)) {
            receiver.send(1, result);
        } else {
            receiver.send(-1, result);
        }
    }

    /**
     * Returns true for any active network that is connected or still connecting. It returns false
     * when there is no active network at all.
     */
    public static boolean isOnline(Context context) {
        NetworkInfo netInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // The network type is inspected, but any connected network counts as online
        if (netInfo != null && netInfo.getType() != ConnectivityManager.TYPE_WIFI
                && netInfo.getType() == ConnectivityManager.TYPE_MOBILE
                && netInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_GPRS
                && netInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_EDGE
                && netInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_EVDO_0
                && netInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_EVDO_A
                && netInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_1xRTT
                && netInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_CDMA
                && netInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_HSDPA
                && netInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_HSPA
                && netInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_HSUPA
                && netInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_UMTS) {
            netInfo.getSubtype();
        }
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Turns a request payload into the body string. A String passes through unchanged, any other
     * object is serialized to JSON by ServiceMessageParser, and null becomes the empty string.
     */
    private static String toBody(Object extrinsic) {
        if (extrinsic != null) {
            if (extrinsic.getClass().equals(String.class)) {
                return (String)extrinsic;
            }
            return ServiceMessageParser.toJson(extrinsic);
        }
        return "";
    }

    /**
     * Posts a chat message from username to interlocutor. When originRow is nonzero, that row of
     * the message conversation table is looked up, and its "photo_data" blob is attached as an
     * encoded photo if it decodes to a bitmap. An OutOfMemoryError while posting becomes
     * resultCode -1 with a memory error message. A 409 reply is reported with the message-radius
     * error text.
     */
    final boolean sendMessage(String username, String interlocutor, String body, long originRow, Bundle result) {
        SentMessage photoMessage = new SentMessage();
        if(originRow != 0) {
            // The row is selected by _id on the conversation messages URI built in mode 2. A
            // missing row, empty blob or undecodable bitmap just sends the text without a photo.
            Uri query = ProviderQuery.buildModeUri(
                    SamContract.MessagesConversationColumns.contentUri,
                    2
            );
            Cursor dao = getContentResolver().query(
                    query,
                    null,
                    "_id=?",
                    new String[]{ Long.toString(originRow) },
                    null);
            if(dao != null && dao.moveToFirst()) {
                byte[] dataPath = dao.getBlob(dao.getColumnIndex("photo_data"));
                if(dataPath != null && dataPath.length > 0) {
                    Bitmap bitmap = ImageHelper.deserializeBitmap(dataPath, getContentResolver());
                    if(bitmap != null) {
                        // Name and description are null, so only the bitmap travels, encoded
                        // before serialization.
                        photoMessage.setPhotoData(new PhotoData(null, null, bitmap, false));
                        photoMessage.getPhotoData().encodeData();
                    }
                }
            }
            // The cursor is closed whether or not a row was found.
            if(dao != null)
                dao.close();
        }
        photoMessage.setBody(body);

        boolean success = false;
        try {
            success = post("message/send/" + username + "/" + interlocutor, result, "Send message", photoMessage);
        } catch(OutOfMemoryError oom) {
            result.putInt("resultCode", -1);
            result.putString("serverException", ServiceMessageParser.wrapAsMessage(this.getString(R.string.sam_memory_error)));
        }
        // A 409 from the send endpoint is shown as the message-radius error. The OOM path sets
        // resultCode -1, so it keeps its own memory text.
        if(!success && result.getInt("resultCode") == 409) {
            result.putString("serverException", ServiceMessageParser.wrapAsMessage(this.getString(R.string.sam_messages_error_radius)));
        }
        return success;
    }

    /**
     * Builds a PhotoData and posts it as a JSON string to the photo add endpoint. With rawRand
     * true the bytes are uploaded as given. Otherwise they are first decoded into a Bitmap through
     * the content resolver, and a decode failure returns false without any request. An
     * OutOfMemoryError while decoding or encoding also returns false and leaves result untouched.
     */
    final boolean uploadProfilePhoto(String username, String name, String description, byte[] rawData, boolean isPrimary, Bundle result, boolean rawRand) {
        String payload = null;
        try {
            PhotoData toUpload;
            if(rawRand) {
                toUpload = new PhotoData(name, description, rawData, isPrimary);
            } else {
                Bitmap newPhoto = ImageHelper.deserializeBitmap(rawData, getContentResolver());
                if(newPhoto == null) {
                    AppLog.logError("SAMREST", "Couldn't load new profile photo to upload it.", null);
                    return false;
                }
                toUpload = new PhotoData(name, description, newPhoto, isPrimary);
            }
            toUpload.encodeData();
            // Serialized here, so post's toBody receives a String and sends it unchanged.
            payload = ServiceMessageParser.toJson(toUpload);
        } catch(OutOfMemoryError oom) {
            AppLog.logError("SAMREST", "OOM trying to load and encode new profile photo.", oom);
            return false;
        }
        return post("photo/add/" + username, result, "Upload profile photo", payload);
    }

    /**
     * Each HTTP helper resolves the data provider and calls sendRequest with a method code: GET
     * passes 0, POST 1, PUT 2 and DELETE 3. Each returns the helper's success flag.
     */
    final boolean get(String endpoint, Bundle result, String requestName) {
        return getRelative(HOST, endpoint, result, requestName);
    }

    /**
     * A GET passes a null body to sendRequest.
     */
    private boolean getRelative(String host, String endpoint, Bundle result, String requestName) {
        requestExecutor = ((SAMApplication)getApplication()).getDataProvider();
        return requestExecutor.getHelper().sendRequest(host, endpoint, result, requestName, null, 0);
    }

    final boolean post(String suffix, Bundle result, String requestName, Object extrinsic) {
        return postRelative(HOST, suffix, result, requestName, extrinsic);
    }

    /**
     * Bodies under 500 characters are logged verbosely, except for requests named Login, Register
     * or Delete account, whose bodies never reach the log. Renaming those request labels therefore
     * changes what gets logged.
     */
    private boolean postRelative(String host, String suffix, Bundle result, String requestName, Object extrinsic) {
        String payload = toBody(extrinsic);
        if(payload.length() < 500 && !requestName.equals("Login") && !requestName.equals("Register") && !requestName.equals("Delete account"))
            AppLog.logVerbose("SAMREST", "POSTing: " + payload);
        requestExecutor = ((SAMApplication)getApplication()).getDataProvider();
        return requestExecutor.getHelper().sendRequest(host, suffix, result, requestName, payload, 1);
    }

    final boolean put(String endpoint, Bundle result, String requestName, Object extrinsic) {
        return putRelative(HOST, endpoint, result, requestName, extrinsic);
    }

    /**
     * Unlike POST, PUT bodies are never logged.
     */
    private boolean putRelative(String host, String endpoint, Bundle result, String requestName, Object extrinsic) {
        String payload = toBody(extrinsic);
        requestExecutor = ((SAMApplication)getApplication()).getDataProvider();
        return requestExecutor.getHelper().sendRequest(host, endpoint, result, requestName, payload, 2);
    }

    final boolean delete(String endpoint, Bundle result, String requestName) {
        return deleteRelative(HOST, endpoint, result, requestName);
    }

    /**
     * toBody(null) is always the empty string. The log line therefore shows the endpoint, and the
     * request goes out with an empty body.
     */
    private boolean deleteRelative(String host, String endpoint, Bundle result, String requestName) {
        String url = toBody(null);
        AppLog.logVerbose("SAMREST", "DELETEing: " + (url.length() > 0 ? url : endpoint));
        requestExecutor = ((SAMApplication)getApplication()).getDataProvider();
        return requestExecutor.getHelper().sendRequest(host, endpoint, result, requestName, url, 3);
    }

    @Override
    public void onHandleWork(Intent work) {
        if (Build.VERSION.SDK_INT < 26) {
            startForeground(1, new Notification());
        } else  if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "com.bravario.android";
            // Creating a channel with an id that already exists on later work items does not add a
            // second channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "DatingApp Service", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert manager != null;
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_launcher_sam)
                    .setContentTitle("DatingApp is running in background")
                    .setPriority(NotificationManager.IMPORTANCE_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(2, notification);
        }

        // The executor and its queue live on the application's data provider. They are shared by
        // every work item and outlive a single call.
        requestExecutor = ((SAMApplication)getApplication()).getDataProvider();
        RequestExecutor executor = requestExecutor;
        // The thread pool is created lazily on first use
        if (executor.workQueue == null) {
            executor.workQueue = new LinkedBlockingQueue<>();
        }
        if (executor.executor == null) {
            // Core and maximum size are both poolSize and the queue is unbounded. At most poolSize
            // commands run at once, and the rest wait in arrival order.
            executor.executor = new ThreadPoolExecutor(executor.poolSize, executor.poolSize, 10L,
                    TimeUnit.SECONDS, executor.workQueue);
        }
        // onHandleWork returns right after queuing, so JobIntentService treats the item as handled
        // while the request still runs on a pool thread.
        executor.executor.execute(new CommandRunnable(work));
    }

    /**
     * Runs one queued command on a pool thread. It reads the Intent's extras, builds the result
     * bundle, performs the request and sends the receiver codes.
     */
    final class CommandRunnable implements Runnable {
        private Intent intent;

        public CommandRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public final void run() {
            QueryService self = QueryService.this;
            Intent work = intent;
            // A missing command extra becomes -1, which ends in the default branch.
            ResultReceiver receiver = work.getParcelableExtra("receiver");
            int command = work.getIntExtra("command", -1);
            String callerUsername;
            // Login (1) takes the username from the Intent. Every other command uses the session's
            // username, which may be null (command 14 handles that case).
            if (command == 1) {
                callerUsername = work.getStringExtra("username");
            } else {
                callerUsername = self.getSession().getUsername();
            }
            // Every reply carries the command, caller and origin fields, so receivers can match it
            // to its request. originRow defaults to -1.
            Bundle result = new Bundle();
            result.putInt("command", command);
            result.putString("username", callerUsername);
            result.putParcelable("originUri", work.getParcelableExtra("originUri"));
            result.putLong("originRow", work.getLongExtra("originRow", -1));
            // The message backup is echoed into every reply. Command 8 removes it on success, so
            // for a message send it comes back only when the send fails.
            if (work.hasExtra("lastMessageBackup")) {
                result.putBundle("lastMessageBackup", work.getBundleExtra("lastMessageBackup"));
            }
            // Offline requests stop here with -2 and no 0 signal, before any request or database
            // read.
            if(!isOnline(self)) {
                AppLog.logWarning("SAMREST", "No internet connection, aborting!", null);
                receiver.send(-2, result);
                return;
            }
            switch(command) {
                // Geo lookup. Type 2 lists the regions of a country, and type 3 lists the cities
                // of a region. For cities the path ends with the region; for regions it ends with
                // a slash, e.g. country X and type 2 give "data/regions/X/".
                case 13: {
                    receiver.send(0, result);
                    AppLog.logVerbose("SAMREST", "CMD_GET_GEOLOC alex ****** inside QueryService *************");
                    int geoType = work.getIntExtra("type", 0);
                    String country = work.getStringExtra("country");
                    String region  = work.getStringExtra("region");
                    result.putInt("type", geoType);
                    result.putString("country", country);
                    result.putString("region", region);

                    String category = "", id = "";
                    switch(geoType) {
                        case 2:   category = "regions"; break;
                        case 3:    category = "cities"; id = region; break;
                        // Any other type throws after 0 was already sent, so the receiver gets no
                        // final code.
                        default:
                            throw new IllegalArgumentException("Invalid geo type " + geoType);
                    }
                    self.get("data/" + category + "/" + country + "/" + id, result, "Get GeoLoc type " + (geoType));
                    // 1 is sent whatever get returned, so callers must read resultCode or
                    // serverException to spot a failure. Commands 2, 3, 17, 24, 9, 10, 11, 16, 34
                    // and 43 behave the same way.
                    receiver.send(1, result);
                    break;
                }
                case 2: {
                    receiver.send(0, result);
                    self.get("data/meta", result, "Get metadata");
                    receiver.send(1, result);
                    break;
                }
                case 1: {
                    receiver.send(0, result);
                    String authorName = "Login";
                    String login = "user/login/" + callerUsername;
                    long rowId = work.getLongExtra("originRow", -1);
                    String password = "", fbid = "", fbtoken = "";
                    Integer isNewFbMatch = null;
                    Double lat = 0.0, lon = 0.0;

                    // Login credentials and coordinates are read from the first row of the login
                    // table.
                    Cursor dao = self.getContentResolver().query(
                            SamContract.LoginColumns.contentUri,
                            SamContract.LoginColumns.projection,
                            null,
                            null,
                            null);
                    // With no row, the defaults stay: empty strings, 0.0 coordinates and no match
                    // flag. An analytics event records the row id, and the login is still posted.
                    if (dao.moveToFirst()) {
                        lat   = dao.getDouble(dao.getColumnIndex("lat"));
                        lon   = dao.getDouble(dao.getColumnIndex("lon"));
                        fbid  = dao.getString(dao.getColumnIndex("fbid"));
                        fbtoken = dao.getString(dao.getColumnIndex("fbtoken"));
                        password  = dao.getString(dao.getColumnIndex("password"));
                        isNewFbMatch  = dao.getInt(dao.getColumnIndex("isNewFBMatchPresentUser"));
                    } else {
                        ((SAMApplication)self.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Android:Error").setAction("Login DAO Unable to Log user In")
                                        .setLabel("rowId: " + rowId).build()
                        );
                        AppLog.logWtf("SAMREST", "Failed to load login data from cursor!", null);
                    }
                    dao.close();
                    // A missing match flag is sent as 0.
                    isNewFbMatch = (isNewFbMatch == null) ? 0 : isNewFbMatch;
                    // A fresh random device id is generated on every login, so consecutive logins
                    // never send the same one.
                    String motoDeviceId = UUID.randomUUID().toString();
                    String fcmToken = self.getFcmToken();
                    LoginData payload = new LoginData(
                            password, motoDeviceId, fcmToken,
                            lat, lon, fbid, fbtoken, isNewFbMatch
                    );

                    if (self.post(login, result, authorName, payload)) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 15: {
                    receiver.send(0, result);
                    // The caller's origin entry is echoed back to the receiver.
                    result.putParcelable("originEntry", work.getParcelableExtra("originEntry"));
                    // Registration posts the raw payload string under the Intent's username, not
                    // the session's.
                    boolean registered = self.post(
                            "user/new/" + work.getStringExtra("username"),
                            result, "Register", work.getStringExtra("payload")
                    );
                    if (registered) {
                        // When the registration flag is set and image bytes were supplied, they
                        // are uploaded as-is (rawRand true) as a non-primary photo named after the
                        // user. The upload writes into the same result bundle, so its response
                        // replaces the registration response. Its own success is ignored, and 1 is
                        // sent once registration has succeeded.
                        if (work.getBooleanExtra("isfacebookreg", false) && work.getByteArrayExtra("image") != null) {
                            String username = work.getStringExtra("username"), photoName = username;
                            byte[] image = work.getByteArrayExtra("image");
                            boolean isPrimary = false;
                            self.uploadProfilePhoto(username, photoName, "", image, isPrimary, result, true);
                        }
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 3: {
                    String profileName = work.getStringExtra("profileName");
                    result.putString("profileName", profileName);
                    receiver.send(0, result);
                    // A profile named admin is never requested. The receiver still gets 1, with no
                    // data or message.
                    if(!"admin".equals(work.getStringExtra("profileName"))) {
                        // fetchProfile's return value is ignored. Receivers tell success apart by
                        // the "data" and "message" keys.
                        self.fetchProfile("user/profile/" + callerUsername + "/" + work.getStringExtra("profileName"),
                                work, result, "Get profile");
                    }
                    receiver.send(1, result);
                    break;
                }
                case 17: {
                    String profileName = work.getStringExtra("profileName");
                    result.putString("profileName", profileName);
                    receiver.send(0, result);
                    if(!"admin".equals(work.getStringExtra("profileName"))) {
                        // Discreet variant without the caller in the path. If the hidden-profile
                        // retry fires here, it rebuilds the same path, because the last segment is
                        // already the profile name.
                        self.fetchProfile("user/profile/" + work.getStringExtra("profileName"),
                                work, result, "Get profile discreetly");
                    }
                    receiver.send(1, result);
                    break;
                }
                case 37: {
                    receiver.send(0, result);
                    // Search criteria are saved to the application only when the response parses.
                    // A parse or save failure is tracked together with the user's premium status,
                    // yet the command still reports 1.
                    if(self.get("search/criteria/" + callerUsername, result, "Get search criteria")) {
                        try {
                            SearchCriteria remote = ServiceMessageParser.fromJson(result.getString("data"),
                                    SearchCriteria.class);
                            ((SAMApplication)getApplication()).saveSearchCriteria(remote);
                        } catch(Exception exc) {

                            ((SAMApplication)getApplication()).getTracker().send(
                                    new HitBuilders.EventBuilder()
                                            .setCategory("Android:Error")
                                            .setAction("Failed to get Search Criteria")
                                            .setLabel((getSession().isPremium() ?
                                                    "Premium" : "Free User")).build());
                            AppLog.logError("SAMREST", "Failed to interpret/save search preferences!", exc);
                        }
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 18: {
                    receiver.send(0, result);
                    // Criteria, primary-photo, report, subscription and token updates pass the
                    // Intent's "payload" string straight through as the body.
                    boolean success = self.put("search/criteria/" + callerUsername,
                            result, "Update search criteria", work.getStringExtra("payload"));
                    if(success) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 24: {
                    receiver.send(0, result);
                    self.get("photo/list/" + work.getStringExtra("profileName"),
                            result, "Get profile photos");
                    receiver.send(1, result);
                    break;
                }
                case 19: {
                    receiver.send(0, result);
                    boolean success = self.uploadProfilePhoto(
                            callerUsername, work.getStringExtra("name"), work.getStringExtra("desc"),
                            work.getByteArrayExtra("metadata"), work.getBooleanExtra("isPrimary", false), result,
                            false
                    );
                    if(success) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 25: {
                    receiver.send(0, result);
                    boolean success = self.put("photo/primary/" + callerUsername,
                            result, "Update primary photo", work.getStringExtra("payload"));
                    if(success) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 26: {
                    receiver.send(0, result);
                    // A missing id extra puts -1 into the path.
                    boolean success = self.delete("photo/delete/" + callerUsername + "/" + work.getIntExtra("id", -1),
                            result, "Delete photo");
                    if(success) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 51: {
                    // From here many commands use the WithReceiver wrappers, which send 0 and then
                    // 1 or -1 themselves.
                    QueryService.this.getWithReceiver("user/alllikes/" + callerUsername,
                            receiver, result, "Get all likes list");
                    break;
                }
                case 27: {
                    QueryService.this.getWithReceiver("user/block/" + callerUsername,
                            receiver, result, "Get block list");
                    break;
                }
                case 28: {
                    QueryService.this.getWithReceiver("user/hot/" + callerUsername,
                            receiver, result, "Get hot list");
                    break;
                }
                case 36: {
                    QueryService.this.getWithReceiver("user/viewedme/" + callerUsername,
                            receiver, result, "Get viewed-me list");
                    break;
                }
                case 38: {
                    QueryService.this.getWithReceiver("data/newByCountry/" + callerUsername,
                            receiver, result, "Get new-by-country list");
                    break;
                }
                case 29: {
                    // Adds use POST with an empty-string body. The matching removals (31, 32) use
                    // DELETE on the same path.
                    QueryService.this.postWithReceiver("user/block/" + callerUsername + "/" + work.getStringExtra("target"),
                            receiver, result, "Add block", "");
                    break;
                }
                case 30: {
                    QueryService.this.postWithReceiver("user/hot/" + callerUsername + "/" + work.getStringExtra("target"),
                            receiver, result, "Add hot", "");
                    break;
                }
                case 49: {
                    QueryService.this.postWithReceiver("user/like/" + callerUsername + "/" + work.getStringExtra("target"),
                            receiver, result, "Add Like", "");
                    break;
                }
                case 50: {
                    QueryService.this.postWithReceiver("user/dislike/" + callerUsername + "/" + work.getStringExtra("target"),
                            receiver, result, "Add Dislike", "");
                    break;
                }
                case 52: {
                    QueryService.this.getWithReceiver("user/accountInfo/" + callerUsername,
                            receiver, result, "Get account info");
                    break;
                }
                case 31: {
                    QueryService.this.deleteWithReceiver("user/block/" + callerUsername + "/" + work.getStringExtra("target"),
                            receiver, result, "Delete block");
                    break;
                }
                case 32: {
                    QueryService.this.deleteWithReceiver("user/hot/" + callerUsername + "/" + work.getStringExtra("target"),
                            receiver, result, "Delete hot");
                    break;
                }
                case 42: {
                    QueryService.this.getWithReceiver("user/profileNotification/" + callerUsername + "/" + work.getStringExtra("target"),
                            receiver, result, "Send profile view");
                    break;
                }
                case 23: {
                    QueryService.this.postWithReceiver("user/report/" + callerUsername + "/" + work.getStringExtra("target"),
                            receiver, result, "Report user", work.getStringExtra("payload"));
                    break;
                }
                case 9: {
                    receiver.send(0, result);
                    self.get("privacy/mysettings/" + callerUsername,
                            result, "Get privacy settings");
                    receiver.send(1, result);
                    break;
                }
                case 11: {
                    receiver.send(0, result);
                    // Three updates share one result bundle, and each response overwrites the
                    // previous one. Receivers therefore see only the fields of the message-radius
                    // call. All three return values are ignored before 1 is sent.
                    self.put("privacy/update/" + callerUsername,
                        result, "Update privacy settings", work.getStringExtra("payload-privacy"));
                    self.put("notification/settings/" + callerUsername,
                        result, "Update notification settings", work.getStringExtra("payload-notifications"));
                    self.put("message/distance/" + callerUsername,
                        result, "Update message radius", work.getStringExtra("payload-distance"));
                    receiver.send(1, result);
                    break;
                }
                case 10: {
                    receiver.send(0, result);
                    self.get("notification/settings/" + callerUsername,
                            result, "Get notification settings");
                    receiver.send(1, result);
                    break;
                }
                case 39: {
                    QueryService.this.putWithReceiver("data/applySub/" + callerUsername,
                            receiver, result, "Apply subscription", work.getStringExtra("payload"));
                    break;
                }
                case 41: {
                    // No 0 is sent for this command. A 404 means no radius is stored and is
                    // reported as success with a distance of 0.
                    if(self.get("message/distance/" + callerUsername,
                            result, "Get message radius")) {
                        receiver.send(1, result);
                    } else if (result.getInt("resultCode") == 404) {
                        result.putString("data", "{\"distance\": 0}");
                        result.putInt("resultCode", 200);
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 8: {
                    receiver.send(0, result);
                    // The originRow default of -1 is nonzero, so sendMessage runs its photo row
                    // lookup even when no originRow was given.
                    boolean success = self.sendMessage(callerUsername,
                            work.getStringExtra("recipient"),
                            work.getStringExtra("body"),
                            work.getLongExtra("originRow", -1),
                            result);
                    try {
                        // Dropping the backup on success means the receiver gets it back only when
                        // a send fails.
                        if (success) {
                            result.remove("lastMessageBackup");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(success) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 57: {
                    // loadThread sends its own receiver codes, including for the 404-as-empty
                    // case.
                    QueryService.this.loadThread(callerUsername,
                            work.getStringExtra("target"), receiver, result);
                    break;
                }
                case 56: {
                    // All Intent extras are passed so that loadThreads can read "currentThreads".
                    QueryService.this.loadThreads(callerUsername, work.getExtras(), receiver, result);
                    break;
                }
                case 58: {
                    QueryService.this.deleteWithReceiver("api/" + callerUsername + "/messenger/threads/" + work.getStringExtra("target"),
                            receiver, result, "Hide conv thread");
                    break;
                }
                case 20: {
                    receiver.send(0, result);
                    String recipient = work.getStringExtra("recipient");
                    // The wink type defaults to 0 when the extra is missing. A 409 reply gets the
                    // same radius error text as messages.
                    int type = work.getIntExtra("type", 0);
                    WinkMessage message = new WinkMessage();
                    message.setWinkType(type);
                    boolean success = self.post("wink/send/" + callerUsername + "/" + recipient,
                            result, "Send wink", message);
                    if(!success && result.getInt("resultCode") == 409) {
                        result.putString("serverException", ServiceMessageParser.wrapAsMessage(self.getString(R.string.sam_messages_error_radius)));
                    }
                    if(success) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 55: {
                    QueryService.this.getWithReceiver("data/mingleRoomList/" + callerUsername,
                            receiver, result, "Get mingle room list");
                    break;
                }
                case 45:
                case 46: {
                    // The outer case already narrowed the command to 45 or 46. The inner switch
                    // rereads the same extra to pick the message or wink view endpoint.
                    switch(work.getIntExtra("command", -1)) {
                        case 45: {
                            String target = work.getStringExtra("target");
                            String endpoint = "message/view/" + callerUsername + "/" + target;
                            QueryService.this.getWithReceiver(endpoint, receiver, result, "Get message message");
                            break;
                        }
                        case 46: {
                            String target = work.getStringExtra("target");
                            String endpoint = "wink/view/" + callerUsername + "/" + target;
                            QueryService.this.getWithReceiver(endpoint, receiver, result, "Get message wink");
                            break;
                        }
                        default: {
                            receiver.send(-1, result);
                            AppLog.logError("SAMREST", "Unknown message type", null);
                        }
                    }
                    break;
                }
                case 35: {
                    QueryService.this.postWithReceiver("user/delete/" + callerUsername,
                            receiver, result, "Delete account",
                            work.getStringExtra("payload")
                    );
                    break;
                }
                case 43: {
                    receiver.send(0, result);
                    // Logout uses the "target" extra as the account rather than the session
                    // username. It sends 1 whatever the DELETE returned.
                    self.delete("user/logout/" + work.getStringExtra("target"),
                            result, "Logout");
                    receiver.send(1, result);
                    break;
                }
                // Forgot password posts the payload, then chooses one text for "message": the
                // server's SuccessMessage, else its error, else a local success or failure string
                // picked by the POST result. A body without "messages" gives the generic service
                // error. Any parse problem gives a fixed English sentence plus an analytics event.
                case 33: {
                    String suffix = "user/forgotPassword/" + work.getStringExtra("target");
                    String payload = work.getStringExtra("payload");
                    receiver.send(0, result);
                    boolean success = self.post(
                            suffix, result, "Forgot", payload);
                    String message = null;
                    try {
                        JsonParser jParser = new JsonParser();
                        JsonObject jsonObj;
                        try {
                            // When "data" is absent, parsing null throws NullPointerException and
                            // the serverException text is parsed instead. If that is also missing,
                            // the outer catch supplies the fallback sentence.
                            jsonObj = (JsonObject)jParser.parseString(result.getString("data"));
                        } catch(NullPointerException npe) {
                            jsonObj = (JsonObject)jParser.parseString(result.getString("serverException"));
                        }
                        if(jsonObj.has("messages")) {
                            JsonObject responseObj = jsonObj.getAsJsonObject("messages");
                            if(responseObj.has("SuccessMessage")) {
                                message = responseObj.get("SuccessMessage").getAsString();
                            } else if(responseObj.has("error")) {
                                message = responseObj.get("error").getAsString();
                            } else
                            if(success)
                                message = self.getString(R.string.sam_login_forgot_success);
                            else
                                message = self.getString(R.string.sam_login_forgot_fail);
                        } else {
                            message = self.getString(R.string.sam_service_error);
                        }
                    } catch(Exception ref) {
                        AppLog.logError("SAMREST", "Couldn't parse sendForgot response", ref);
                        ((SAMApplication)QueryService.this.getApplication()).getTracker().send(
                                new HitBuilders.EventBuilder()
                                .setCategory("Android:Error")
                                .setAction("Couldn't parse QueryService.sendForgot response")
                                .setLabel(suffix)
                                .build()
                        );
                        message = "Please contact us if you don't receive your Forgot Password request.";
                    }
                    // The raw response is dropped, so receivers read only "message".
                    result.remove("data");
                    result.putString("message", message);
                    if(success) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 48: {
                    QueryService.this.putWithReceiver("user/token/" + callerUsername,
                            receiver, result, "Update device token",
                            work.getStringExtra("payload")
                    );
                    break;
                }
                case 44: {
                    // The null payload is sent as an empty body.
                    QueryService.this.putWithReceiver("user/updateLastOnline/" + callerUsername,
                            receiver, result, "Update lastOnline",
                            null
                    );
                    break;
                }
                case 14: {
                    receiver.send(0, result);
                    // When the session has no username but the Intent has "target", that target's
                    // profile is updated. Otherwise the session username is used.
                    if(self.put("user/profile/" + (callerUsername == null && work.hasExtra("target")
                                    ? work.getStringExtra("target") : callerUsername),
                            result, "Update profile", work.getStringExtra("payload"))) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 53: {
                    // The coordinate strings are placed in the path exactly as given, with an
                    // empty body.
                    QueryService.this.postWithReceiver("ByChance/recordGPS/" + callerUsername + "/" + work.getStringExtra("latitude")
                                    + "/" + work.getStringExtra("longitude"),
                            receiver, result, "Update ByChance",
                            null
                    );
                    break;
                }
                case 54: {
                    QueryService.this.getWithReceiver("ByChance/getByChanceMatches/" + callerUsername,
                            receiver, result, "Retrieve ByChance Matches");
                    break;
                }
                case 16: {
                    receiver.send(0, result);
                    // Paging values default to 0 when absent. For example, page 2 with no other
                    // extras gives
                    // "search/savednew/<user>?page=2&totalVisitedUserTillNow=0&getExtra=0".
                    QueryService.this.get("search/savednew/" + callerUsername + "?page=" + work.getIntExtra("page", 0) + "&totalVisitedUserTillNow=" +
                                    work.getIntExtra("totalVisitedUserTillNow", 0)+"&getExtra="
                                    + work.getIntExtra("getExtra",0),
                            result, "Get search/saved");
                    receiver.send(1, result);
                    break;
                }
                case 34: {
                    receiver.send(0, result);
                    // The advanced flag becomes a literal true or false path segment. The latitude
                    // and longitude strings are inserted as given.
                    QueryService.this.get("search/destinationnew/" + callerUsername + "/" + work.getBooleanExtra("advanced", false)
                                    + "?lat=" + work.getStringExtra("latitude") + "&long=" + work.getStringExtra("longitude")
                                    + "&page=" + work.getIntExtra("page", 0) + "&totalVisitedUserTillNow="
                                    + work.getIntExtra("totalVisitedUserTillNow", 0) + "&getExtra="
                                    + work.getIntExtra("getExtra", 0),
                            result, "Get search/destination");
                    receiver.send(1, result);
                    break;
                }
                case 47: {
                    receiver.send(0, result);
                    Uri origin = work.getParcelableExtra("originUri");
                    // Coordinates come from the "lat" and "lon" query parameters of originUri, and
                    // a missing or non-numeric value makes parseDouble throw before any request.
                    // Both values are echoed into result.
                    double lat = Double.parseDouble(origin.getQueryParameter("lat"));
                    double lon = Double.parseDouble(origin.getQueryParameter("lon"));
                    result.putDouble("lat", lat);
                    result.putDouble("lon", lon);
                    AppLog.logVerbose("SAMREST", "gps/latlngAuth?latlng=" + (lat) + "," + (lon) + " ****** CMD_REVERSE_GEOCODE *************");

                    if(self.get("gps/latlngAuth?latlng=" + (lat) + "," + (lon),
                            result, "Reverse geocode")) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 22: {
                    receiver.send(0, result);
                    // The requested location is echoed back, then URL-encoded into the address
                    // parameter of GEOCODE_URL, which is passed whole as the endpoint.
                    result.putString("location", work.getStringExtra("location"));
                    AppLog.logVerbose("SAMREST", "gps/addressAuth?address=" + (URLEncoder.encode(work.getStringExtra("location"))) + " ****** CMD_GEOCODE_LOCATION *************");

                    if(self.get(GEOCODE_URL + "?address=" + (URLEncoder.encode(work.getStringExtra("location"))) + "&sensor=false&language=en&key=YOUR_GOOGLE_MAPS_API_KEY", result, "Get Geocode from server")) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 7: {
                    // The pre-login map search uses only the latitude and longitude extras. Its
                    // path includes no username.
                    QueryService.this.getWithReceiver(String.format("api/map/search/prelogin/?latitude=%1$s&longitude=%2$s",
                                    work.getStringExtra("latitude"),
                                    work.getStringExtra("longitude")),
                            receiver, result, "Get pre-login map");
                    break;
                }
                case 12: {
                    receiver.send(0, result);
                    AppLog.logVerbose("SAMREST", "gps/updateAuth/ is calling alex ************ " + (System.currentTimeMillis()));

                    // Location updates send the Intent's payload as the PUT body. Command 59
                    // targets the registration-location endpoint with the same request name.
                    boolean success = self.put("gps/updateAuth/" + callerUsername,
                            result, "GPS update", work.getStringExtra("payload"));
                    if(success) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                case 59: {
                    receiver.send(0, result);
                    AppLog.logVerbose("SAMREST", "gps/updateRegLocationFromLatLonAuth// is calling alex ************ " + (System.currentTimeMillis()));
                    boolean success = self.put("gps/updateRegLocationFromLatLonAuth//" + callerUsername,
                            result, "GPS update", work.getStringExtra("payload"));
                    if(success) {
                        receiver.send(1, result);
                    } else {
                        receiver.send(-1, result);
                    }
                    break;
                }
                default: {
                    // Unknown commands, including -1 from a missing extra, fail with -1 and no 0
                    // signal.
                    receiver.send(-1, result);
                    AppLog.logError("SAMREST", "Unknown command " + (command), null);
                }
            }
        }
    }
}
