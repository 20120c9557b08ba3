package com.bravario.android.data.asynctask;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import com.bravario.android.SAMApplication;
import com.bravario.android.data.cache.UserLikes;
import com.bravario.android.data.model.MapLocation;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.model.UserLike;
import com.bravario.android.data.provider.ProfilePrefetcher;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.SamContract.CommandUris;
import com.bravario.android.data.provider.SamContract.ListAllLikeColumns;
import com.bravario.android.data.provider.SyncAccountManager;
import com.bravario.android.util.AppLog;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This class serves as a central place for constructing complex asynchronous queries. It provides the {@link ResultCallback}/{@link ResultParser}
 * with references to the appropriate context and other resources.
 * <p/>
 * This class also used as a repository for global, shared state.
 */
public class DataHub {

    private static final String logTag = "SAM" + DataHub.class.getSimpleName();

    /**
     * Used for internal broadcasts.
     */
    protected static LocalBroadcastManager broadcastManager;
    protected static Context context;
    protected static SAMApplication app;

    protected static ProfilePrefetcher activeQuery;

    /**
     * Server time minus client time, in milliseconds; stays 0 until a deviation larger than five
     * minutes is seen.
     */
    protected static long serverTimeOffset = 0;

    /**
     * Must run before any other DataHub method, since context, app and broadcastManager stay null
     * until it does.
     */
    public static void init(SAMApplication app) {
        DataHub.app = app;
        DataHub.context = app;
        DataHub.broadcastManager = LocalBroadcastManager.getInstance(app);
    }

    /**
     * Registers a receiver to listen for a type of broadcast.
     */
    public static void registerReceiver(BroadcastReceiver receiver, String action) {

        IntentFilter intentFilter = new IntentFilter(action);
        // Each call adds one action for this receiver; unregisterReceiver removes it from every
        // action at once.
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * Un-registers a listening receiver from all broadcast actions.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Broadcasts a message with an extra data field.
     */
    public static void broadcastStringExtra(String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        broadcastManager.sendBroadcast(intent);
    }

    public static void broadcastIntExtra(String action, String key, int value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a message with an extra data field and false flag.
     */
    public static void broadcastWithFlag(String action, String stringKey, String stringValue, String flagKey) {
        Intent intent = new Intent(action);
        intent.putExtra(stringKey, stringValue);
        // The flag is always sent as false.
        intent.putExtra(flagKey, false);
        broadcastManager.sendBroadcast(intent);
    }

    public static void cancelActiveQuery() {
        if (activeQuery != null) {
            activeQuery.cancel();
        }
    }

    /**
     * Updates premium data in the app, taking any of several available sources.
     *
     * @param expiration A confirmed premium expiration, or null, if unavailable locally.
     */
    public static void updatePremium(Date expiration) {

        final Session session = Session.getInstance();

        // If there is no expiration and no non-empty username, nothing is updated and nothing is
        // broadcast.
        if (expiration != null) {
            // Store information directly
            AppLog.logInfo(logTag, "Activating premium per store info.");
            session.setPremiumUntil(expiration);
        } else if (session.getUsername() != null && !session.getUsername().equals("")) {
            // Query the account info; reload the session and broadcast the premium state once it changes.
            final ContentResolver resolver = context.getContentResolver();
            // new Handler() binds to the calling thread's Looper, so this branch must run on a
            // thread that has one, such as the main thread.
            ContentObserver observer = new ContentObserver(new Handler()) {
                @Override
                public final void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    // Unregistering first makes the observer handle only one change, so one query
                    // gives at most one reload and one broadcast.
                    resolver.unregisterContentObserver(this);
                    Session.reload();
                    broadcastIntExtra("com.bravario.PREMIUM_CHANGED",
                            "premium", Session.getInstance().isPremium() ? 1 : 0);
                }
            };

            // Construct account info query URI
            Uri accountInfoUri = CommandUris.acctInfoUri.buildUpon()
                    .appendEncodedPath(session.getUsername())
                    .build();

            // Execute query
            resolver.registerContentObserver(accountInfoUri, false, observer);
            // The observer is registered before the query runs so a change notified during the
            // query is not missed; the returned cursor is not read, and the outcome arrives
            // through the observer.
            resolver.query(accountInfoUri, null, null, null, null);
        }
    }

    /**
     * Builds a location user query and returns the result URI.
     *
     * @param locations User locations to include in the query.
     * @return A URI corresponding to the query.
     */
    public static Uri queryLocationUsers(List<MapLocation> locations) {
        // Mode 0 is used here; messages are switched off through the allowMessages parameter.
        Uri uri = ProviderQuery.buildModeUri(CommandUris.prefetchUri, 0);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("allowMessages", "0");

        // Add users as parameters
        for (MapLocation mapLocation : locations) {
            // The "user" key repeats once per location; an empty list leaves only allowMessages on
            // the URI.
            builder.appendQueryParameter("user", mapLocation.getUsername());
        }

        uri = builder.build();

        ContentResolver resolver = context.getContentResolver();
        // The query is run only to start the prefetch; callers use the returned URI to watch for
        // its results.
        resolver.query(uri, null, null, null, null);

        return uri;
    }

    /**
     * Fetch a list of items.
     *
     * @param fetchReceiver Callback that handles results.
     * @param parser        Strategy for parsing results.
     */
    public static <T> void fetchList(ResultCallback<T> fetchReceiver, ResultParser<T> parser, LoadConfig config) {
        // THREAD_POOL_EXECUTOR lets several fetches run in parallel instead of queuing behind one
        // another on the default serial executor.
        new QueryTask<>(context, fetchReceiver, parser, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns a copy of shared likes.
     */
    @Deprecated
    public static UserLikes copyLikes() {
        return new UserLikes(likes);
    }

    public static UserLikes getLikes() {
        // Returns the shared instance, so changes made through it are seen by every caller until
        // refreshLikes or clearPreferences replaces it.
        return likes;
    }

    public static UserLike getUserLike(String username) {
        return DataHub.likes.getByUsername(username);
    }

    public static void sendDislike(String targetUsername, String name) {
        // Report Dislike Sent
        app.getTracker().send(new HitBuilders.EventBuilder().setCategory("Android:User Action").setAction("Dislike Sent").setLabel(Session.getInstance().isPremium() ? "Premium" : "Free User").build());

        // targetUsername must already have an entry, because its likesYou flag is read and carried
        // into the new entry.
        UserLike oldLike = DataHub.likes.getByUsername(targetUsername);
        UserLike dislike = new UserLike(targetUsername, name, oldLike.likesYou);
        DataHub.likes.add(dislike);
    }

    public static void sendLike(String targetUsername, String name) {
        // Report Like Sent
        app.getTracker().send(new HitBuilders.EventBuilder().setCategory("Android:User Action").setAction("Like Sent").setLabel(Session.getInstance().isPremium() ? "Premium" : "Free User").build());

        UserLike oldLike = DataHub.likes.getByUsername(targetUsername);
        // The extra true argument is what tells this entry apart from the one sendDislike stores.
        UserLike like = new UserLike(targetUsername, name, oldLike.likesYou, true);
        DataHub.likes.add(like);
    }

    public static String getCurrentUsername() {
        return Session.getInstance().getUsername();
    }


    /**
     * Starts an active query. Only one of these may be watched at a time.
     */
    public static void startActiveQuery(Set<String> queriedUsernames, Uri watchUri, ResultReceiver resultReceiver) {

        // The set is copied into an array before the old task is cancelled, so the new prefetcher
        // gets a fixed list of names.
        String[] usernames = queriedUsernames.toArray(new String[queriedUsernames.size()]);

        // Cancel existing task
        if (activeQuery != null) {
            // Only one prefetcher is watched at a time, so any running one is cancelled before it
            // is replaced.
            activeQuery.cancel();
        }

        // Start new task
        activeQuery = new ProfilePrefetcher(context, resultReceiver, usernames, watchUri);
        activeQuery.start();
    }

    public static long getServerTimeOffset() {
        return serverTimeOffset;
    }

    public static void updateServerTimeOffset(Date serverTime) {
        long clientTime = (new Date()).getTime();
        // Example: server 10:10:00, client 10:00:00 gives dt = +600000 ms, above 300000, so the
        // offset becomes 600000. A drift of four minutes leaves the previous offset in place
        // rather than resetting it to 0.
        long dt = serverTime.getTime() - clientTime;
        // Only compensate for deviations of more than five minutes
        if (Math.abs(dt) > 300000L) {
            AppLog.logInfo(logTag, "Time is off by " + dt + "ms according to server; Need to compensate.");
            serverTimeOffset = dt;
        }
    }

    /**
     * Replaced as a whole by refreshLikes and clearPreferences; sendLike and sendDislike change it
     * in place.
     */
    protected static UserLikes likes = new UserLikes();

    @Deprecated
    public static void refreshLikes() {

        // Without a username nothing is queried and the current likes stay as they are.
        if (Session.getInstance().getUsername() == null) {
            return;
        }

        new AsyncTask<Void, Void, UserLikes>() {

            // primary is always true, so the first query uses mode 1 and the fallback uses mode 2.
            final boolean primary = true;

            @Override
            protected final UserLikes doInBackground(Void... params) {

                UserLikes fetchedLikes = new UserLikes();

                // List likes
                Uri likesUri = ProviderQuery.buildModeUri(ListAllLikeColumns.contentUri,
                        primary ? 1 : 2);

                Cursor likeCursor = context.getContentResolver().query(likesUri, null, null, null, "_id ASC");
                // A null or closed cursor sends the load to the mode 2 fallback; if that also
                // gives no cursor, an empty UserLikes is returned.
                if (likeCursor != null && !likeCursor.isClosed()) {

                    fetchedLikes = UserLikes.fromCursor(likeCursor);

                    likeCursor.close();
                } else {
                    // Likes were not immediately available; Try the query in the other mode
                    Uri userLikeUri = ProviderQuery.buildModeUri(
                            ListAllLikeColumns.contentUri, 2);
                    likeCursor = context.getContentResolver().query(userLikeUri, null, null, null, null);

                    if (likeCursor != null) {
                        fetchedLikes = UserLikes.fromCursor(likeCursor);
                        likeCursor.close();
                    }
                }

                return fetchedLikes;
            }

            @Override
            protected final void onPostExecute(UserLikes newLikes) {
                super.onPostExecute(newLikes);
                // onPostExecute runs on the main thread, so the shared likes are swapped there and
                // not on the worker thread.
                likes = newLikes;

                // Key and value are null; receivers react to the action alone.
                broadcastStringExtra("com.bravario.LIKES_REFRESHED", null, null);
            }
        }.execute();
    }

    public static void onSessionStarted(Session session) {
        Crashlytics.setUserIdentifier(session.getUsername());

        SyncAccountManager.requestSync();
    }

    public static void clearPreferences() {
        // Likes are reset together with the preferences so no data from the previous user remains
        // in memory.
        likes = new UserLikes();

        // Clear default preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        // commit writes synchronously, so the preferences are empty by the time this method
        // returns.
        editor.commit();

        // Clear search preferences
        SharedPreferences searchPreferences = app.getSharedPreferences("preferences_search", Context.MODE_PRIVATE);
        SharedPreferences.Editor searchPrefEditor = searchPreferences.edit();
        searchPrefEditor.clear();
        searchPrefEditor.commit();
    }
}
