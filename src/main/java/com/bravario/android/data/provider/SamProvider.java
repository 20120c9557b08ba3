/*
 * Serves the app's cached server data through a content provider backed by one SQLite database,
 * and turns many query, insert, update and delete calls into background server commands. Each
 * operation matches the Uri to an integer code with URI_MATCHER, then either reads or writes local
 * tables or builds an Intent for QueryService carrying a command number, the origin Uri and the
 * shared BasicReceiver. QueryService reports back through onReceiveResult on the handler thread
 * created in onCreate. Start and failure events are handled there directly, while successful
 * payloads are parsed and stored on a new thread before the origin Uri is notified so observers
 * re-query. FetchState rows record per-Uri progress, saved here as 1 when a request starts, 2 when
 * it succeeds and 3 when it fails, with a result count and optional messages.
 */
package com.bravario.android.data.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravario.android.ProfileFieldNames;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.model.AccountInfo;
import com.bravario.android.data.model.ByChanceMatchResults;
import com.bravario.android.data.model.ConversationMessage;
import com.bravario.android.data.model.GeocodeLocation;
import com.bravario.android.data.model.Likes;
import com.bravario.android.data.model.LoginResult;
import com.bravario.android.data.model.Message;
import com.bravario.android.data.model.PhotoMetadata;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.Session;
import com.bravario.android.profile.ConversationMessageConverter;
import com.bravario.android.profile.GeocodeLocationConverter;
import com.bravario.android.profile.ProfileStore;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.PhotoUrls;
import com.bravario.android.util.ServiceMessageParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A data provider for the Single's Around Me service.
 */
public class SamProvider extends ContentProvider implements BasicReceiver.ResultListener {

	/** Helper projection for getting only the number of rows in a COUNT( ) query. */
	public static final String[] COUNT_PROJECTION = {"COUNT(*) AS total"};

	/**
	 * Columns read by requestThreads, in this order: column 0 becomes the Bundle key and column 1
	 * its value.
	 */
	private static final String[] THREAD_PROJECTION = {"interlocutor", "date_sent"};

	/**
	 * Parallel to PRIVACY_COLUMNS: the server key at index i is stored in tmpSettings under the
	 * column name at the same index, and loadPrivacySettings maps it back by that index, so both
	 * arrays must keep the same order and length.
	 */
	protected static final String[] PROFILE_PRIVACY_KEYS = {"gps", "profile"};
	public static final String[] PRIVACY_COLUMNS = {"privacy_location_range", "privacy_profile"};
	/**
	 * Parallel to MESSAGE_PRIVACY_COLUMNS in the same index-for-index way as the privacy arrays.
	 */
	protected static final String[] DISTANCE_KEYS = {"distance"};
	public static final String[] MESSAGE_PRIVACY_COLUMNS = {"privacy_message_range"};
	/**
	 * Parallel to NOTIFICATION_COLUMNS: seven server keys matched by position to seven tmpSettings
	 * column names; reordering one array without the other would swap settings.
	 */
	protected static final String[] NOTIFICATION_KEYS = {"weeklyMatch", "viewedMe", "receiveWink", "receiveMessage", "nearMe",
			"receiveLikes", "receiveMutualLikes"};
	public static final String[] NOTIFICATION_COLUMNS = {"notification_weekly_match", "notification_viewed_me",
			"notification_receive_wink", "notification_receive_msg", "notification_near_me",
			"notification_receive_likes", "notification_receive_mutual_likes"};
	/**
	 * Allowed notification values; storeProxyData stores value n (0 to 3) as INDEX_VALUES[n] and
	 * loadPrivacySettings turns it back into n with indexOf, so a stored value not in this array
	 * maps back to -1.
	 */
	protected static final String[] INDEX_VALUES = {"0", "1", "2", "3"};

	private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Opened lazily by getReadableDatabase or getWritableDatabase; the delete branch for code 30
	 * closes the database and reopens it through this helper.
	 */
	SQLiteOpenHelper databaseHelper;
	/**
	 * Passed inside each service Intent so QueryService can report progress and results back to
	 * onReceiveResult.
	 */
	protected BasicReceiver resultReceiver;
	Context context;

	static {
		// The bare profiles path has no query branch (query throws for code 1); single- and
		// two-segment profile paths both query a cached profile but request different server
		// commands when it is missing.
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "profiles", 1);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "profiles/*", 15);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "profiles/*/*", 2);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdProfileView", 27);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "profile_photos/*", 19);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "login", 3);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "login/#", 4);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "metadata", 5);
		// Both the bare and the one-segment conversation paths share code 33, so query and update
		// treat them alike.
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "messages_conversation", 33);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "messages_conversation/*", 33);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "maplocs", 10);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "maplocs/*", 10);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdRefreshAll", 11);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdUploadPhoto", 16);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdReportUser", 18);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdForgot", 22);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdUpdateLastOnline", 28);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdByeBye", 24);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdPrefetch", 37);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdApplySub", 38);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdAcctInfo/*", 39);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "tmpSettings", 12);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "tmpSettings/*", 12);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "geolocs/#", 13);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "locupdate", 14);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "locupdate/*", 45);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "preloginloc", 44);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "geolocpoint", 17);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "point_to_geoloc", 29);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_blocked", 20);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_blocked/*", 20);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_hot", 21);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_hot/*", 21);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_viewed_me", 25);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_new_peeps", 26);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_bychance_matches", 41);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "query_results", 23);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdAllGone", 30);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "messages_threaded", 31);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdRegisterGCM", 32);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_like", 34);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_like/*", 34);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_dislike", 35);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_dislike/*", 35);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_alllike", 36);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "list_alllike/*", 36);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "cmdUpdateByChance", 40);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "mingleRoomList", 42);
		URI_MATCHER.addURI("com.bravario.android.data.provider.SamProvider", "mingleRoomList/*", 43);
	}

	@Override
	public boolean onCreate() {
		// Cached because later callbacks, threads and helper methods all reach resources and the
		// ContentResolver through this field.
		context = getContext();
		databaseHelper = new DatabaseHelper(context, "samdb");
		// A Handler built without a Looper binds to the calling thread; onCreate runs on the main
		// thread, so onReceiveResult also runs there and its failure branches can show Toasts
		// directly.
		resultReceiver = new BasicReceiver(new Handler()); // Needs to be in onCreate since we need handler thread affinity.
		resultReceiver.setListener(this);
		return true;
	}

	@Override
	public final void onReceiveResult(int resultCode, Bundle resultData) {
		// A missing command yields -1, which matches no case below and falls through to the
		// default branches.
		final int command = resultData.getInt("command", -1);
		final String jsonData = resultData.getString("data", null);
		Uri originUri = resultData.getParcelable("originUri");

		// Substitutes a placeholder Uri so the notifyChange calls below never receive null.
		if (originUri == null) {
			AppLog.logWarning("SAMProvider", "Command " + command + " did not include a notifyUri!", null);
			originUri = SamContract.baseUri.buildUpon().appendPath("/no_notify").build();
		}

		ContentResolver resolver = context.getContentResolver();

		// Result codes: -1 and -2 are failures, 0 means the request started, 1 means success; any
		// other code is ignored.
		switch (resultCode) {
			// Failed requests.
			case -2:
			// Every failure is reported to the analytics tracker with the command number and the
			// origin Uri stripped of its query string before any command-specific handling.
			case -1: {
				((SAMApplication) context.getApplicationContext()).getTracker()
						.send(new HitBuilders.EventBuilder().setCategory("Android:Server Request")
								.setAction("Receiving Error: cmd#" + command).setLabel(originUri.buildUpon().clearQuery().build().toString()).build());

				// For a -2 result a generic "no data" Toast is shown, except for commands 3 and 15
				// and the commands listed below, whose cached data stays usable.
				if (resultCode == -2 && command != 3 && command != 15) {
					switch (command) {
						case 42:
						case 43:
						case 44:
						case 45:
						case 46:
						case 52:
						case 53:
							// Server errors that don't render cached data useless.
							break;
						default:
							Toast.makeText(context, R.string.sam_still_has_no_data, Toast.LENGTH_SHORT).show();
							break;
					}
				}

				// Second pass over the command: for this group the mingle room list is cleared
				// through this provider's delete, which notifies its own Uri when rows went away,
				// and then the origin Uri is notified as well.
				switch (command) {
					case 1:
					case 8:
					case 12:
					case 15:
					case 19:
					case 20:
					case 22:
					case 23:
					case 35:
					case 42:
					case 43:
					case 44:
					case 45:
					case 46:
					case 52:
					case 55:
					case 59:
						delete(SamContract.MingleRoomListColumns.deleteUri, null, null);
						resolver.notifyChange(originUri, null);
						break;
					case 11:
						Toast.makeText(context, R.string.sam_settings_error_message, Toast.LENGTH_LONG).show();
						break;
					case 33:
						Toast.makeText(context, resultData.getString("message"), Toast.LENGTH_LONG).show();
						break;
					case 47:
						originUri.buildUpon().appendQueryParameter("reverse_geo_hasError", "NoMoreUser").build();
						resolver.notifyChange(originUri, null);
						break;
					case 51:
					case 53:
						break;
					default:
						// Only -1 failures of unlisted commands show the command number with a
						// service error; -2 failures already got the generic Toast above.
						if (resultCode != -2) {
							Toast.makeText(context, command + ": " + context.getString(R.string.sam_service_error), Toast.LENGTH_SHORT).show();
						}
						break;
				}

				// Third pass: per-command cleanup and FetchState bookkeeping, so one failure can
				// hit all three switches (command 22, for example, clears the mingle list and
				// notifies twice).
				switch (command) {
					case 2:
					case 3:
					case 9:
					case 10:
					case 11:
					case 16:
					case 17:
					case 18:
					case 22:
					case 24:
					case 27:
					case 28:
					case 34:
					case 36:
					case 37:
					case 41:
					case 52:
						resolver.notifyChange(originUri, null);
						break;
					case 1: {
						// The server exception text is parsed as the error JSON; storeLoginResult
						// returns the login row Uri when that row was updated, and that Uri is the
						// one notified.
						Uri notify = storeLoginResult(resultData, resultData.getString("serverException"), originUri, false);
						resolver.notifyChange(notify, null);
						break;
					}
					case 7: {
						delete(SamContract.MapLocsColumns.contentUri, null, null);
						AppLog.logVerbose("SAMProvider", "SAM Search jdoe ****** error and  delete data and notify");
						resolver.notifyChange(originUri, null);
						break;
					}
					case 8:
					case 20: {
						// Status -2 removes the optimistic message row and restores or drops the
						// thread preview from the backup Bundle put into the request by insert.
						updateMessageStatus(resultData, -2);
						long originRow = resultData.getLong("originRow");
						String[] messages = ServiceMessageParser.getSingleMessage(context, resultData.getString("serverException"));
						// Failure state 3 is keyed by the message's originRow and carries the
						// single parsed server message.
						FetchState.saveStateWithMessages(this, originUri, originRow, 3, messages, 0);
						// The notification carries msgLimitExceed=1 as a query parameter on the
						// origin Uri, in addition to the saved failure state.
						Uri notify = originUri.buildUpon().appendQueryParameter("msgLimitExceed", "1").build();
						resolver.notifyChange(notify, null);
						break;
					}
					case 12: {
						delete(SamContract.LocUpdateColumns.contentUri, null, null);
						resolver.notifyChange(originUri, null);
						break;
					}
					case 14: {
						FetchState.saveStateWithKeyString(this, originUri, resultData.getString("username"), 3, 0);
						resolver.notifyChange(originUri, null);
						break;
					}
					case 15: {
						String username = resultData.getString("username");
						String serverException = resultData.getString("serverException");

						String[] messages;
						// On -1 the server messages are parsed and a trailing item containing
						// "Exception of type" is dropped: ["Name taken", "Exception of type X"]
						// becomes ["Name taken"]; on -2 a single generic message is used instead.
						if (resultCode != -2) {
							messages = ServiceMessageParser.getMessages(context, 1, serverException);
							if (messages.length > 0 && messages[messages.length - 1].contains("Exception of type")) {
								// Strange exception that isn't meant for the user. Log and suppress it.
								AppLog.logWarning("SAMProvider", "Exception from server: " + messages[messages.length - 1], null);
								messages = Arrays.copyOf(messages, messages.length - 1);
							}
							FetchState.saveStateWithKey(this, originUri, username, 3, messages, 0);
						} else {
							messages = new String[]{context.getString(R.string.sam_still_has_no_data)};
							FetchState.saveStateWithKey(this, originUri, username, 3, messages, 0);
						}
						AppLog.logError("SAMProvider", "Failed to register user " + username + ". The reason is: " + Arrays.toString(messages), null);
						resolver.notifyChange(originUri, null);
						break;
					}
					case 19: {
						Toast.makeText(context, R.string.sam_profile_upload_fail, Toast.LENGTH_SHORT).show();
						// Deleting the cached profile and photos makes the next profile or photo
						// query fetch them again from the server.
						deleteProfileData(resultData.getString("username"));
						resolver.notifyChange(originUri, null);
						break;
					}
					case 23:
					case 35:
					case 47:
					case 56: {
						// -1L means the state is not tied to a particular row of the origin table.
						FetchState.saveState(this, originUri, -1L, 3, 0);
						resolver.notifyChange(originUri, null);
						break;
					}
					case 25:
					case 26: {
						// The last path segment of the origin Uri is used as the username whose
						// cached profile and photos are removed; no notification of the origin Uri
						// follows here.
						deleteProfileData(originUri.getLastPathSegment());
						break;
					}
					case 59: {
						// Setting lastUpdateTime to -1 in this preferences file resets the stored
						// timestamp; commit writes synchronously before the origin Uri is
						// notified.
						SharedPreferences.Editor editor = SAMApplication.getAppContext()
								.getSharedPreferences("preferences_physical_address", Context.MODE_PRIVATE).edit();
						editor.putLong("lastUpdateTime", -1L);
						editor.commit();
						resolver.notifyChange(originUri, null);
						break;
					}
					default:
						break;
				}
				break;
			}
			// Request started.
			case 0:
				// Request started: only some commands record state 1 or show a progress Toast;
				// others are silent.
				switch (command) {
					case 8:
					case 20: {
						long originRow = resultData.getLong("originRow");
						// State 1 is keyed by the sent message's originRow so the UI can show that
						// one message as pending.
						FetchState.saveState(this, originUri, originRow, 1, 0);
						break;
					}
					case 19:
						Toast.makeText(context, R.string.sam_profile_upload_start, Toast.LENGTH_SHORT).show();
						break;
					case 33:
						Toast.makeText(context, R.string.sam_login_forgot_progress, Toast.LENGTH_SHORT).show();
						break;
					case 47:
					case 56:
					case 57:
					case 58:
						FetchState.saveState(this, originUri, -1L, 1, 0);
						break;
					default:
						break;
				}
				break;
			// Request succeeded; the results are stored off the main thread.
			case 1: {
				// Created on the handler thread before the worker starts, so the worker can post
				// Toasts back to it.
				final Handler handler = new Handler();
				final Uri notifyUri = originUri;

				// Each successful result is stored on its own new thread, so several result
				// threads can write the database at once; storeProxyData is synchronized for that
				// reason.
				new Thread(new Runnable() {
					@Override
					public final void run() {
						ContentResolver resolver = context.getContentResolver();
						switch (command) {
							case 1: {
								// loginSuccess true makes storeLoginResult parse jsonData as a
								// LoginResult.
								Uri notify = storeLoginResult(resultData, jsonData, notifyUri, true);
								resolver.notifyChange(notify, null);
								break;
							}
							case 2: {
								if (!TextUtils.isEmpty(jsonData)) {
									SQLiteDatabase db = databaseHelper.getWritableDatabase();
									// Expects {"metadata": {"data": {...}, "identifiers": {...},
									// "countries": [...]}}; the countries array is stored as type
									// 1 geolocs, which first clears the whole geolocs table.
									JsonObject metadata = new JsonParser().parse(jsonData).getAsJsonObject().get("metadata").getAsJsonObject();
									JsonObject data = metadata.get("data").getAsJsonObject();
									JsonObject identifiers = metadata.get("identifiers").getAsJsonObject();
									insertGeolocs(metadata.get("countries").getAsJsonArray(), 1, null, null);
									// The old metadata is removed before the transaction starts,
									// so it is gone even if the inserts below stop partway.
									db.delete("metadata", null, null);
									db.beginTransaction();
									// order_id counts only stored keys. If the keys come as a, x,
									// b and x isn't in fieldNames, a gets 0 and b gets 1. Query
									// sorts metadata by order_id.
									int order = 0;
									for (Map.Entry<String, JsonElement> entry : identifiers.entrySet()) {
										String key = entry.getKey();
										if (ProfileFieldNames.fieldNames.contains(key)) {
											ContentValues cv = new ContentValues();
											cv.put("key_name", key);
											// toString gives JSON text, so a string value keeps
											// its quotes (abc is stored as "abc" with quotes) and
											// an empty array "[]" is stored as null.
											String value = data.get(key).toString();
											if (value.equals("") || value.equals("[]")) {
												value = null;
											}
											cv.put("value", value);
											cv.put("key_id", identifiers.get(key).getAsString());
											cv.put("order_id", Integer.valueOf(order));
											// "value" is the null-column hack, letting a row whose
											// only optional column is null still be inserted.
											db.insert("metadata", "value", cv);
											order++;
										}
									}
									db.setTransactionSuccessful();
									db.endTransaction();
								}
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 3:
							case 17: {
								// Empty data counts as a failure straight away; a failed insert
								// below also flips it.
								Boolean failed = TextUtils.isEmpty(jsonData);
								if (!failed) {
									SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
									Profile profile = ProfileStore.profileFromJson(jsonData);
									ContentValues cv = ProfileStore.toContentValues(profile);
									// Delete followed by insert replaces any cached profile with
									// the same username, so at most one row per name comes from
									// this path.
									writableDatabase.delete("profiles", "name=?", new String[]{profile.getUsername()});
									long rc = writableDatabase.insert("profiles", null, cv);
									// insert returns -1 on failure; a negative id is taken as a
									// schema mismatch and the fetch is marked failed.
									if (rc < 0L) {
										failed = Boolean.TRUE;
										AppLog.logError("SAMProvider", "Failed to store profile (is table out of date?)", null);
									}
								}
								// Success saves state 2 with totalResults 1 and no messages;
								// failure saves state 3 with the service message and 0.
								int state = failed ? 3 : 2;
								String[] messages = failed ? new String[]{resultData.getString("message")} : null;
								FetchState.saveStateWithKey(SamProvider.this, notifyUri, resultData.getString("profileName"), state, messages, failed ? 0 : 1);

								final String message = resultData.getString("message");
								// The service message is shown only when the origin Uri opted in
								// with allowMessages=1; the Toast is posted to the handler thread
								// because this is a worker.
								if (notifyUri.getQueryParameter("allowMessages").equals("1") && !TextUtils.isEmpty(message)) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(context, message, Toast.LENGTH_LONG).show();
										}
									});
								}
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 7:
							case 16:
							case 34: {
								new Gson();
								AppLog.logVerbose("SAMProvider", "SAM Search jdoe ****** jsonData = " + jsonData);
								// Empty data notifies the raw map Uri rather than the origin Uri
								// and skips insertion.
								if (TextUtils.isEmpty(jsonData)) {
									AppLog.logVerbose("SAMProvider", "SAM Search jdoe ****** jsonData empty");
									resolver.notifyChange(SamContract.MapLocsColumns.contentUri, null);
									break;
								}
								try {
									ServiceMessageParser parser = new ServiceMessageParser(jsonData);
									Runnable onInserted = new Runnable() {
										@Override
										public void run() {
											context.getContentResolver().notifyChange(notifyUri, null);
										}
									};
									// The rows are inserted on yet another thread. MapLocationsRunnable
									// is given onInserted, which notifies the origin Uri, so this
									// thread doesn't notify.
									new Thread(new MapLocationsRunnable(SamProvider.this, notifyUri, parser, onInserted),
											"MapDataInsertionThread").start();
								} catch (Exception e) {
									e.printStackTrace();
									resolver.notifyChange(notifyUri, null);
								}
								break;
							}
							case 8:
							case 20: {
								// Success marks the sent message row with status 2 and saves state
								// 2 keyed by the same originRow.
								updateMessageStatus(resultData, 2);
								FetchState.saveState(SamProvider.this, notifyUri, resultData.getLong("originRow"), 2, 0);
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 9:
							case 10:
							case 41: {
								// The three settings commands share storeProxyData, which decides
								// whether this arrival should notify; empty data notifies right
								// away instead.
								if (!TextUtils.isEmpty(jsonData)) {
									storeProxyData(notifyUri, jsonData, command);
								} else {
									resolver.notifyChange(notifyUri, null);
								}
								break;
							}
							case 11:
							case 25:
							case 26:
							case 29:
							case 30:
							case 31:
							case 32:
							case 39:
							case 48:
							case 58:
								// Nothing to store for these commands.
								break;
							// These commands store nothing; observers are only told to re-query.
							case 12:
							case 18:
							case 37:
							case 42:
							case 43:
							case 44:
							case 45:
							case 46:
							case 49:
							case 50:
							case 53:
							case 59:
								resolver.notifyChange(notifyUri, null);
								break;
							case 13: {
								if (!TextUtils.isEmpty(jsonData)) {
									// type, country and region come from the request extras set by
									// queryGeolocs and pick which geolocs rows are replaced.
									storeGeolocs(jsonData, resultData.getInt("type"), resultData.getString("country"),
											resultData.getString("region"));
								}
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 14: {
								FetchState.saveStateWithKeyString(SamProvider.this, notifyUri, resultData.getString("username"), 2, 0);
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 15:
							case 23:
							case 35: {
								FetchState.saveState(SamProvider.this, notifyUri, -1L, 2, 0);
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 19: {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, R.string.sam_profile_upload_success, Toast.LENGTH_SHORT).show();
									}
								});
								// The cached profile and photos are dropped so the next reads
								// fetch the state that includes the uploaded photo.
								deleteProfileData(resultData.getString("username"));
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 22: {
								if (!TextUtils.isEmpty(jsonData)) {
									// Geocode results are stored per requested location text,
									// replacing older results for that same text.
									storeGeocodeResult(jsonData, resultData.getString("location"));
								}
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 24: {
								if (!TextUtils.isEmpty(jsonData)) {
									SQLiteDatabase db = databaseHelper.getWritableDatabase();
									// The profile name is the last segment of the photo Uri that
									// triggered the fetch.
									String profileName = notifyUri.getLastPathSegment();
									// The profile's photo rows are replaced wholesale before the
									// new list is inserted.
									db.delete("profile_photos", "username=?", new String[]{profileName});
									PhotoMetadata[] photos = PhotoMetadata.fromJSON(ServiceMessageParser.extractField(jsonData, "data"));
									int numInserted = 0;
									for (PhotoMetadata photo : photos) {
										if (db.insert("profile_photos", null, photo.toContentValues(profileName)) > -1L) {
											numInserted++;
										}
									}
									if (photos.length == 0) {
										// Placeholder row so an empty photo list is still cached.
										PhotoMetadata placeholder = new PhotoMetadata();
										// Keeps the placeholder id negative, between -1 and
										// -Integer.MAX_VALUE (millis % MAX_VALUE of 5000 gives
										// -5001), and varying with time.
										placeholder.setId(-1 - (int) (System.currentTimeMillis() % Integer.MAX_VALUE));
										db.insert("profile_photos", null, placeholder.toContentValues(profileName));
									}
									AppLog.logDebug("SAMProvider", "Inserted " + numInserted + " profile photos", null);
								}
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 27:
							case 28: {
								if (!TextUtils.isEmpty(jsonData)) {
									// Command 27 fills list_blocked and 28 fills list_hot, each as
									// a single-column list of usernames.
									replaceListItems(command == 27 ? "list_blocked" : "list_hot", "username",
											ServiceMessageParser.extractField(jsonData, "data"));
								}
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 33: {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, resultData.getString("message"), Toast.LENGTH_LONG).show();
									}
								});
								break;
							}
							case 36: {
								if (!TextUtils.isEmpty(jsonData)) {
									storeViewedMeList(jsonData);
								}
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 38: {
								if (!TextUtils.isEmpty(jsonData)) {
									storeNewPeepsList(jsonData);
								}
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 47: {
								// The count of stored reverse-geocode rows becomes the state's
								// totalResults, so observers can tell an empty answer from a
								// failed one.
								int numResults = storeReverseGeocodeResult(jsonData, resultData.getDouble("lat"), resultData.getDouble("lon"));
								FetchState.saveState(SamProvider.this, notifyUri, -1L, 2, numResults);
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 51: {
								if (!TextUtils.isEmpty(jsonData)) {
									storeLikes(jsonData);
								}
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 52: {
								if (!TextUtils.isEmpty(jsonData)) {
									// An empty isPremiumUntil string is rewritten to JSON null
									// before AccountInfo parses it.
									ContentValues accountValues = AccountInfo.fromJSON(jsonData.replace("isPremiumUntil\":\"\"",
											"isPremiumUntil\":null")).toCV();
									String username = notifyUri.getLastPathSegment();
									// The account fields are merged into the existing login row
									// for this username; no row is inserted when none matches,
									// only a warning is logged.
									if (databaseHelper.getWritableDatabase()
											.update("login", accountValues, "username= ?", new String[]{username}) == 0) {
										AppLog.logWarning("SAMProvider", "Got account info, but no rows matched in update!", null);
									}
								}
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 54: {
								if (!TextUtils.isEmpty(jsonData)) {
									storeByChanceMatches(jsonData);
								}
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 55: {
								if (!TextUtils.isEmpty(jsonData)) {
									storeMingleRoomList(jsonData);
								}
								resolver.notifyChange(notifyUri, null);
								break;
							}
							case 56: {
								// storeThreadList saves its own states and sends its own
								// notifications, so none follows here.
								storeThreadList(notifyUri, resultData);
								break;
							}
							case 57: {
								// updateConversationThread saves state and notifies on its own.
								updateConversationThread(notifyUri, jsonData);
								break;
							}
							default: {
								AppLog.logError("SAMProvider", "Received unanticipated data for command " + command, null);
							}
						}
					}
				}, "SamProvider Receive Thread").start();
				break;
			}
			default:
				break;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db;
		SQLiteQueryBuilder builder;
		Intent intent;
		// The matched code picks a branch; several branches return null after starting a server
		// fetch, and observers re-query once the result is stored.
		int uriMatch = URI_MATCHER.match(uri);
		Cursor cursor = null;

		switch (uriMatch) {
			case 2: {
				cursor = queryProfile(uri, projection, selection, selectionArgs, 2);
				break;
			}
			case 3: {
				// The bare login Uri returns at most one row; login/# returns all rows matching
				// the caller's selection with no limit, and the number in the path is not used.
				cursor = queryLogin(projection, selection, selectionArgs, sortOrder, "1");
				break;
			}
			case 4: {
				cursor = queryLogin(projection, selection, selectionArgs, sortOrder, null);
				break;
			}
			case 5: {
				// Metadata defaults to order_id order, which follows the order keys were stored
				// in; command 2 fetches it when empty.
				cursor = queryWithTable(uri, "metadata", projection, selection, selectionArgs, sortOrder, "order_id ASC", 2);
				break;
			}
			case 10: {
				AppLog.logVerbose("SAMProvider", "SAM Search jdoe ****** MAP_DATA called and createMapDataCursor ");
				AppLog.logVerbose("SAMProvider", "SAM Search jdoe ****** inside createMapDataCursor");
				db = databaseHelper.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				// ProviderQuery reads the fetch mode and paging values from the Uri's query
				// parameters.
				ProviderQuery query = new ProviderQuery(uri);
				builder.setTables("maplocs");

				int cmd;
				String lastSegment = uri.getLastPathSegment();
				// The command is chosen by comparing the last segment with the contract's saved,
				// search and map Uris: saved gives 16, search 34, map 7, anything else 0.
				if (lastSegment.equals(SamContract.MapLocsColumns.savedUri.getLastPathSegment())) {
					cmd = 16;
				} else if (lastSegment.equals(SamContract.MapLocsColumns.searchUri.getLastPathSegment())) {
					cmd = 34;
				} else if (lastSegment.equals(SamContract.MapLocsColumns.mapUri.getLastPathSegment())) {
					cmd = 7;
				} else {
					cmd = 0;
				}

				// The local read is skipped when extra data is requested or the mode is 1;
				// describeRange supplies the LIMIT clause for paging.
				if (query.extraData <= 0 && query.mode != 1) {
					cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder, query.describeRange());
				} else {
					cursor = null;
				}

				// A fetch is started unless the mode is 2, when there is no cursor or it is empty;
				// an empty cursor is closed and null is returned.
				if (query.mode != 2 && (cursor == null || !cursor.moveToFirst())) {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					// Mode 1 forces a fetch, so a Uri that maps to no command is rejected rather
					// than silently returning null.
					if (cmd == 0 && query.mode == 1) {
						throw new IllegalStateException("Data fetch requested but no appropriate Uri given.");
					}
					if (cmd > 0) {
						AppLog.logVerbose("SAMProvider", "SAM Search jdoe ****** inside createMapDataCursor  preparing createServiceIntent");
						intent = buildServiceIntent(cmd, uri);
						// Paging and extra-data extras go with commands 16 and 34 but not with the
						// map command 7.
						if (cmd != 7) {
							intent.putExtra("page", query.page);
							intent.putExtra("perPage", query.perPage);
							intent.putExtra("totalVisitedUserTillNow", query.totalVisitedUserTillNow);
							intent.putExtra("getExtra", query.extraData);
						}
						intent.putExtra("latitude", uri.getQueryParameter("latitude"));
						intent.putExtra("longitude", uri.getQueryParameter("longitude"));
						intent.putExtra("advanced", false);
						QueryService.enqueue(context, intent);
						AppLog.logWarning("SAMProvider", "jdoe ****** SAM Search createMapDataCursor  API" + uri.toString(), null);
					} else {
						AppLog.logWarning("SAMProvider", "No data available, but no source for call to " + uri.toString(), null);
					}
				}
				break;
			}
			case 11: {
				// Always sends the current thread list with the request and returns null.
				requestThreads(uri, true);
				break;
			}
			case 12: {
				// The search criteria path does not read tmpSettings; it only requests command 37
				// and returns null.
				if (uri.getLastPathSegment().equals(SamContract.TmpSettingsColumns.searchCriteriaUri.getLastPathSegment())) {
					sendCommand(uri, null, null, 37);
					break;
				}
				// The table is created through the contract before reading, because
				// DatabaseHelper.onCreate does not create tmpSettings.
				SamContract.TmpSettingsColumns.createTable(databaseHelper.getWritableDatabase());

				db = databaseHelper.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("tmpSettings");
				Cursor settingsCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

				// With no stored settings, cached query results for this Uri are cleared and three
				// settings commands are sent; storeProxyData notifies after the third result
				// arrives, and this call returns null.
				if (!settingsCursor.moveToFirst()) {
					settingsCursor.close();

					databaseHelper.getWritableDatabase().delete("query_results", "originUri=?", new String[]{uri.toString()});

					QueryService.enqueue(context, buildServiceIntent(9, uri));
					QueryService.enqueue(context, buildServiceIntent(10, uri));
					QueryService.enqueue(context, buildServiceIntent(41, uri));
					break;
				}
				cursor = settingsCursor;
				break;
			}
			case 13: {
				cursor = queryGeolocs(uri, projection, selection, selectionArgs, sortOrder);
				break;
			}
			case 14: {
				db = databaseHelper.getReadableDatabase();
				SQLiteQueryBuilder locUpdateBuilder = new SQLiteQueryBuilder();
				locUpdateBuilder.setTables("locupdate");
				cursor = locUpdateBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			}
			case 15: {
				cursor = queryProfile(uri, projection, selection, selectionArgs, 15);
				break;
			}
			case 17: {
				db = databaseHelper.getReadableDatabase();
				SQLiteQueryBuilder geolocPointBuilder = new SQLiteQueryBuilder();
				geolocPointBuilder.setTables("geolocpoint");
				// Suggestions are sorted by text unless the caller gives an order.
				String order = TextUtils.isEmpty(sortOrder) ? "suggested_location ASC" : sortOrder;
				// Geocoded locations are cached for 30 days.
				geolocPointBuilder.appendWhere("lastFetched > " + (System.currentTimeMillis() / 1000L - 2592000L));
				cursor = geolocPointBuilder.query(db, projection, selection, selectionArgs, null, null, order);
				// Moves to the first row so callers can read without positioning; an empty cursor
				// is still returned and no fetch is started.
				cursor.moveToFirst();
				break;
			}
			case 19: {
				db = databaseHelper.getReadableDatabase();
				SQLiteQueryBuilder photoBuilder = new SQLiteQueryBuilder();
				String username = uri.getLastPathSegment();
				photoBuilder.setTables("profile_photos");
				photoBuilder.appendWhere("username = ");
				// The username is added as an escaped SQL literal, so quotes in the name cannot
				// end the string.
				photoBuilder.appendWhereEscapeString(username);
				// "Caches" photos for 1 day.
				photoBuilder.appendWhere(" AND lastFetched > " + (System.currentTimeMillis() / 1000L - 86400L));

				Cursor photoCursor = photoBuilder.query(db, projection, selection, selectionArgs, null, null,
						TextUtils.isEmpty(sortOrder) ? "isPrimary DESC, _id ASC" : sortOrder);

				// With no photos newer than a day, command 24 fetches them for this username and
				// null is returned; the placeholder row stored for an empty list keeps this from
				// refetching within the day.
				if (!photoCursor.moveToFirst()) {
					photoCursor.close();
					intent = buildServiceIntent(24, uri);
					intent.putExtra("profileName", username);
					QueryService.enqueue(context, intent);
					break;
				}
				cursor = photoCursor;
				break;
			}
			case 20: {
				cursor = queryWithTable(uri, "list_blocked", projection, selection, selectionArgs, sortOrder, "username ASC", 27);
				break;
			}
			case 21: {
				cursor = queryWithTable(uri, "list_hot", projection, selection, selectionArgs, sortOrder, "username ASC", 28);
				break;
			}
			case 23: {
				db = databaseHelper.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("query_results");
				// Query the most-recent one.
				cursor = builder.query(db, projection, selection, selectionArgs, null, null,
						TextUtils.isEmpty(sortOrder) ? "originUri ASC" : sortOrder, "1");
				break;
			}
			case 25: {
				cursor = queryWithTable(uri, "list_viewed_me", projection, selection, selectionArgs, sortOrder, "_id ASC", 36);
				break;
			}
			case 26: {
				cursor = queryWithTable(uri, "list_new_peeps", projection, selection, selectionArgs, sortOrder, "_id ASC", 38);
				break;
			}
			case 29: {
				SQLiteQueryBuilder pointBuilder = new SQLiteQueryBuilder();
				pointBuilder.setTables("point_to_geoloc");
				// Both values go through Double.parseDouble, so only numeric text reaches the SQL;
				// a missing or non-numeric lat or lon throws. The trailing " AND " joins the
				// freshness clause added next.
				pointBuilder.appendWhere("requested_lat=" + Double.parseDouble(uri.getQueryParameter("lat"))
						+ " AND requested_lon=" + Double.parseDouble(uri.getQueryParameter("lon")) + " AND ");
				pointBuilder.appendWhere("lastFetched > " + (System.currentTimeMillis() / 1000L - 2592000L));
				// Rows are returned in result_num order, and command 47 reverse-geocodes the point
				// when nothing fresh is stored.
				cursor = queryWithBuilder(uri, pointBuilder, projection, selection, selectionArgs, sortOrder, "result_num ASC", 47);
				break;
			}
			case 30: {
				// Returns a one-row cursor with a status column: 0 when the integrity check
				// passes, 1 otherwise.
				cursor = checkIntegrity();
				break;
			}
			case 31: {
				db = databaseHelper.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				ProviderQuery query = new ProviderQuery(uri);

				builder.setTables("messages_threaded");
				Cursor threadCursor;
				// Mode 1 skips the local read so a fetch is always made; mode 2 returns the cursor
				// even when empty and never fetches.
				if (query.mode != 1) {
					threadCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				} else {
					threadCursor = null;
				}

				if (query.mode != 2 && (threadCursor == null || !threadCursor.moveToFirst())) {
					// The cursor has no data to return. Close it and fetch from the server.
					if (threadCursor != null) {
						threadCursor.close();
					}
					// Known threads and their dates are sent only in mode 1; otherwise the request
					// carries a null thread map. Either way the method returns null.
					requestThreads(uri, query.mode == 1);
					break;
				}
				cursor = threadCursor;
				break;
			}
			case 33: {
				db = databaseHelper.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				ProviderQuery query = new ProviderQuery(uri);

				builder.setTables("messages_conversation");
				if (query.mode == 1) {
					// Mode 1 fetches one conversation, taking the interlocutor from
					// selectionArgs[0], so callers must pass it there; null is returned.
					sendCommand(uri, null, selectionArgs[0], 57);
					cursor = null;
				} else {
					cursor = builder.query(db, projection, selection, selectionArgs, null, null,
							TextUtils.isEmpty(sortOrder) ? "date_sent DESC" : sortOrder);
				}

				// Mode 0 gets the local rows like mode 2 and only logs; no fetch is made for it.
				if (query.mode == 0) {
					AppLog.logWarning("SAMProvider", "MODE_NORMAL not supported for ConversationDao. Assuming MODE_QUERY_ONLY was intended.", null);
				}
				break;
			}
			case 36: {
				cursor = queryWithTable(uri, "list_alllike", projection, selection, selectionArgs, sortOrder, "_id ASC", 51);
				break;
			}
			case 37: {
				db = databaseHelper.getReadableDatabase();
				// RecentUsersTask runs asynchronously with the readable database; the query itself
				// returns null.
				new RecentUsersTask(this, db, uri).execute(new Void[0]);
				break;
			}
			case 39: {
				// The username is the last path segment; the command 52 result is merged into the
				// login row by onReceiveResult.
				sendCommand(uri, null, uri.getLastPathSegment(), 52);
				break;
			}
			case 41: {
				cursor = queryWithTable(uri, "list_bychance_matches", projection, selection, selectionArgs, sortOrder, "_id ASC", 54);
				break;
			}
			case 42: {
				cursor = queryWithTable(uri, "mingleRoomList", projection, selection, selectionArgs, sortOrder, "lastOnline DESC", 55);
				break;
			}
			case 44: {
				db = databaseHelper.getReadableDatabase();
				SQLiteQueryBuilder preloginLocBuilder = new SQLiteQueryBuilder();
				preloginLocBuilder.setTables("preloginloc");
				cursor = preloginLocBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			}
			default:
				// Codes with no query branch (for example plain profiles or the command-only
				// paths) end up here and throw.
				throw new IllegalArgumentException("Unsupported uri: " + uri);
		}

		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db;
		Intent intent;

		int uriMatch = URI_MATCHER.match(uri);

		switch (uriMatch) {
			case 1: {
				// Registration sends the username and JSON payload to command 15; the progress of
				// that request is tracked under this Uri.
				intent = buildServiceIntent(15, uri);
				intent.putExtra("username", values.getAsString("name"));
				intent.putExtra("payload", values.getAsString("json"));

				intent.putExtra("isfacebookreg", values.getAsBoolean("isfacebookreg"));
				intent.putExtra("image", values.getAsByteArray("image"));

				// The flag, image and JSON are sent as separate extras and removed, so originEntry
				// carries only the remaining profile columns.
				values.remove("isfacebookreg");
				values.remove("image");
				values.remove("json");
				intent.putExtra("originEntry", values);

				QueryService.enqueue(context, intent);

				// State 1 for this Uri lets the caller watch the registration; onReceiveResult
				// saves state 2 or 3 for the same Uri.
				FetchState.saveState(this, uri, -1L, 1, 0);
				break;
			}
			case 3: {
				db = databaseHelper.getWritableDatabase();
				// The login table holds one row at a time: any earlier login is removed before the
				// new attempt is stored.
				db.delete("login", null, null);

				// The row is marked as posting until storeLoginResult clears the status and
				// records the result.
				values.put("status", "STATE_POSTING");
				long originRow = db.insert("login", null, values);
				// The new row id keys the fetch state and travels with the request as originRow,
				// so the result can update this exact row.
				FetchState.saveState(this, uri, originRow, 1, 0);

				intent = buildServiceIntent(1, uri);
				intent.putExtra("username", values.getAsString("username"));
				intent.putExtra("originRow", originRow);
				QueryService.enqueue(context, intent);
				break;
			}
			case 16: {
				intent = buildServiceIntent(19, uri);
				intent.putExtra("name", values.getAsString("name"));
				intent.putExtra("desc", values.getAsString("desc"));
				intent.putExtra("isPrimary", values.getAsBoolean("isPrimary"));
				intent.putExtra("metadata", values.getAsByteArray("metadata"));
				QueryService.enqueue(context, intent);
				break;
			}
			case 18: {
				sendCommand(uri, values.getAsString("json"), values.getAsString("target"), 23);
				break;
			}
			case 20:
			case 21: {
				sendCommand(uri, null, values.getAsString("target"), uriMatch == 20 ? 29 : 30);
				break;
			}
			case 22: {
				sendCommand(uri, values.getAsString("json"), values.getAsString("target"), 33);
				break;
			}
			case 27: {
				intent = buildServiceIntent(42, uri);
				intent.putExtra("target", values.getAsString("profileName"));
				QueryService.enqueue(context, intent);
				break;
			}
			case 32: {
				// The JSON payload is built by concatenation, with the registration key placed
				// inside quotes and mobile set to 2.
				String gcmPayload = "{ \"mobile\": 2, \"deviceToken\": \"" + values.getAsString("registrationKey") + "\" }";
				sendCommand(uri, gcmPayload, null, 48);
				break;
			}
			// Sending a message writes it locally first, so it appears at once, then asks the
			// server to send it; a failure result undoes the local change.
			case 33: {
				db = databaseHelper.getWritableDatabase();
				int subType = values.getAsInteger("subtype");
				String recipient = values.getAsString("interlocutor");
				String body = values.getAsString("body");

				// Backup of the thread preview, restored if sending fails.
				Bundle lastMessage = new Bundle();
				boolean updatedThreadedPreview;
				db.beginTransaction();
				try {
					// Column positions 1, 2, 3, 5, 6 and 8 are read directly, so this backup
					// depends on the column order of the threaded table in the contract.
					Cursor cursor = db.query(
							true,
							"messages_threaded",
							null,
							"interlocutor=?",
							new String[]{recipient},
							null, null, null, null);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						lastMessage.putString("interlocutor", cursor.getString(1));
						lastMessage.putString("body", cursor.getString(5));
						lastMessage.putInt("is_read", cursor.getInt(6));
						lastMessage.putInt("msgtype", cursor.getInt(2));
						lastMessage.putInt("subtype", cursor.getInt(3));
						lastMessage.putString("date_sent", cursor.getString(8));
						lastMessage.putBoolean("is_interlocutor_exist", true);
					}

					cursor.close();

					// The stored message is marked as sent and already read.
					values.put("msgtype", Integer.valueOf(Message.TYPE_SENT));
					values.put("is_read", Boolean.TRUE);

					// Update the preview of the sent message.
					ContentValues cv = new ContentValues();
					cv.put("interlocutor", recipient);
					cv.put("body", body);
					cv.put("is_read", Boolean.TRUE);
					cv.put("msgtype", Integer.valueOf(Message.TYPE_SENT));
					cv.put("subtype", Integer.valueOf(subType));
					cv.put("date_sent", values.getAsString("date_sent"));

					// An update touching no rows means no thread exists for the recipient, so one
					// is created with gender and thumbnail taken from the profile.
					if (db.update("messages_threaded", cv, "interlocutor=?", new String[]{recipient}) == 0) {
						// No thread yet: create one with the recipient's gender and thumbnail.
						Uri profileUri = ProviderQuery.buildMessagesUriForMode(recipient, recipient, 2, false, false);
						Cursor profileCursor = query(profileUri,
								new String[]{"sex", "photoUrl"},
								"name=?",
								new String[]{recipient}, null);
						int gender;
						String thumbnailUrl;
						if (profileCursor.moveToFirst()) {
							gender = profileCursor.getInt(0);
							thumbnailUrl = profileCursor.getString(1);
						} else {
							// Without a cached profile, gender 1 and the small placeholder photo
							// for id "-1" are used.
							gender = 1;
							try {
								thumbnailUrl = PhotoUrls.getPhotoUrl("-1", PhotoUrls.PhotoSize.SMALL).toString();
							} catch (MalformedURLException ignored) {
								thumbnailUrl = null;
							}
						}
						profileCursor.close();
						cv.put("gender", Integer.valueOf(gender));
						cv.put("photo_url_profile", thumbnailUrl);

						// CONFLICT_IGNORE keeps an existing thread row if one appeared between the
						// update and this insert.
						db.insertWithOnConflict("messages_threaded", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
						// Flags the backup so updateMessageStatus, on failure, takes its update
						// branch for this interlocutor rather than deleting the row.
						lastMessage.putBoolean("is_interlocutor_exist", true);
					}

					// insertOrThrow turns a failed insert into SQLException, so the catch below
					// skips setTransactionSuccessful and the thread preview change rolls back with
					// it.
					db.insertOrThrow("messages_conversation", null, values);

					db.setTransactionSuccessful();
					updatedThreadedPreview = true;
				} catch (SQLException e) {
					updatedThreadedPreview = false;
					AppLog.logError("SAMProvider", "Failed to insert/update sent message", e);
				}
				// endTransaction commits only when setTransactionSuccessful was reached; otherwise
				// all changes made in the try block are rolled back.
				db.endTransaction();

				// A negative subtype sends the text body as command 8; otherwise command 20 sends
				// only the subtype. The origin Uri is the conversation Uri with the message _id
				// appended.
				intent = buildServiceIntent(
						(subType < 0) ? 8 : 20,
						SamContract.MessagesConversationColumns.contentUri.buildUpon()
								.appendPath(Long.toString(values.getAsLong("_id").longValue())).build());
				intent.putExtra("recipient", recipient);
				intent.putExtra("recipient", recipient);
				intent.putExtra("lastMessageBackup", lastMessage);

				if (subType < 0) {
					intent.putExtra("body", body);
				} else {
					intent.putExtra("type", subType);
				}

				// The caller must put _id into values; it becomes originRow, which later selects
				// the row for the status update or removal. Negative ids are treated as
				// placeholders and are cleared by insertConversationMessages once server messages
				// arrive.
				intent.putExtra("originRow", values.getAsLong("_id"));

				// The request is sent even when the local write failed; only the notifications
				// below depend on that write.
				QueryService.enqueue(context, intent);

				if (updatedThreadedPreview) {
					ContentResolver resolver = context.getContentResolver();
					resolver.notifyChange(SamContract.MessagesThreadedColumns.contentUri, null);
					resolver.notifyChange(SamContract.MessagesConversationColumns.contentUri, null);
				}
				break;
			}
			case 34: {
				sendCommand(uri, null, values.getAsString("target"), 49);
				break;
			}
			case 35: {
				sendCommand(uri, null, values.getAsString("target"), 50);
				break;
			}
			case 38: {
				// The billing plan integer is placed into the JSON payload for command 39.
				sendCommand(uri, "{\"billingPlan\": " + values.getAsInteger("BP") + "}", null, 39);
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown Uri " + uri);
		}

		// Returns the given Uri, not a row Uri, for every handled case.
		return uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String whereClause,
	  String[] whereArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int rowsUpdated = 0;
		Intent intent;
		String table;
		// When set, the final step upserts values with CONFLICT_REPLACE instead of updating rows.
		boolean isInsert = false;

		switch (URI_MATCHER.match(uri)) {
			case 1: {
				table = "profiles";
				// FROM=LIST writes only locally; table stays "profiles", so the generic update at
				// the end of the method also applies the same values.
				if (uri.getQueryParameter("FROM") != null && uri.getQueryParameter("FROM").equalsIgnoreCase("LIST")) {
					if (uri != null && values != null) {
						try {
							databaseHelper.getReadableDatabase().update("profiles", values, whereClause, whereArgs);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (uri.getQueryParameter("skipRemoteUpdate") == null
						|| !uri.getQueryParameter("skipRemoteUpdate").equals("1")) {
					if (!values.containsKey("json")) {
						throw new IllegalArgumentException("No json data!");
					}
					intent = buildServiceIntent(14, uri);
					intent.putExtra("payload", values.getAsString("json"));
					if (values.containsKey("registrationName")) {
						intent.putExtra("target", values.getAsString("registrationName"));
						values.remove("registrationName");
					}
					QueryService.enqueue(context, intent);
					values.remove("json");

					// State 1 for this Uri marks the profile save as pending until command 14
					// reports back.
					FetchState.saveState(this, uri, -1L, 1, 0);
				}
				break;
			}
			case 12: {
				// A non-null where clause means "store these settings locally" and becomes an
				// upsert; the clause itself is then not used.
				if (whereClause != null) {
					table = "tmpSettings";
					isInsert = true;
				} else {
					if (uri.getLastPathSegment().equals(SamContract.TmpSettingsColumns.searchCriteriaUri.getLastPathSegment())) {
						if (!values.containsKey("json")) {
							throw new IllegalArgumentException("No json data!");
						}
						// A requested location also starts a geocode lookup (command 22) reported
						// on the GeolocPoint Uri, and is removed before the criteria payload is
						// sent.
						if (values.containsKey("requested_location")) {
							intent = buildServiceIntent(22, SamContract.GeolocPointColumns.contentUri);
							intent.putExtra("location", values.getAsString("requested_location"));
							QueryService.enqueue(context, intent);

							values.remove("requested_location");
						}

						intent = buildServiceIntent(18, SamContract.TmpSettingsColumns.searchCriteriaUri);
						intent.putExtra("payload", values.getAsString("json"));
						QueryService.enqueue(context, intent);

						values.remove("json");
					} else {
						// Any other tmpSettings Uri sends the stored settings to the server; no
						// local write follows since table is null.
						loadPrivacySettings();
					}
					table = null;
				}
				break;
			}
			case 14: {
				// locupdate holds one row: it is replaced, then the point is sent as command 12
				// with the longitude under "long", not "lon".
				SQLiteDatabase writableDb = databaseHelper.getWritableDatabase();
				writableDb.delete("locupdate", null, null);
				writableDb.insert("locupdate", null, values);

				HashMap<String, Double> payload = new HashMap<String, Double>();
				payload.put("lat", values.getAsDouble("lat"));
				payload.put("long", values.getAsDouble("lon"));
				sendCommand(uri, ServiceMessageParser.toJson(payload), null, 12);
				table = null;
				break;
			}
			case 19: {
				// Only an update whose sole column is isPrimary is handled; any other photo update
				// falls through and writes nothing, returning 0.
				if (values.size() == 1 && values.containsKey("isPrimary")) {
					long photoID = Long.parseLong(uri.getQueryParameter("_id"));
					String profName = uri.getLastPathSegment();

					HashMap<String, Long> input = new HashMap<String, Long>();
					input.put("id", photoID);
					intent = buildServiceIntent(25, uri);
					intent.putExtra("payload", ServiceMessageParser.toJson(input));
					QueryService.enqueue(context, intent);

					// The cached profile's photo list is reordered to match before the photo rows
					// change.
					updatePhotoFlags(profName, photoID, true, false);

					ContentValues cv = new ContentValues();
					cv.put("isPrimary", Integer.valueOf(0));
					// Clear the flag on all photos, then set it on the chosen one.
					return db.update("profile_photos", cv, "username=?", new String[]{profName})
							+ db.update("profile_photos", values, "_id=?", new String[]{Long.toString(photoID)});
				}
				table = null;
				break;
			}
			case 23: {
				// query_results rows are upserted with CONFLICT_REPLACE rather than updated.
				table = "query_results";
				isInsert = true;
				break;
			}
			case 28: {
				sendCommand(uri, null, null, 44);
				table = null;
				break;
			}
			case 31: {
				table = "messages_threaded";
				break;
			}
			case 33: {
				try {
					// A markAsRead flag other than 1 skips reporting the read state to the server.
					if (uri.getQueryParameter("markAsRead") == null
							|| Integer.parseInt(uri.getQueryParameter("markAsRead")) == 1) {
						// The server is told only when is_read is being set and whereArgs[0]
						// parses as an integer; a non-numeric value throws, is caught, and skips
						// the request, while the local update still runs.
						if (values.get("is_read") != null && whereArgs != null && whereArgs.length > 0) {
							String interlocutor = whereArgs[0];
							// Throws exception if not a number...
							Integer.parseInt(interlocutor);
							sendCommand(uri, null, interlocutor, 45);
						}
					}
				} catch (NumberFormatException ignored) {
				}
				table = "messages_conversation";
				break;
			}
			case 40: {
				// Command 53 is sent only when both coordinates are present; they are passed as
				// strings.
				intent = buildServiceIntent(53, uri);
				if (values.size() > 0 && values.containsKey("byChanceLatitude") && values.containsKey("byChanceLongitude")) {
					intent.putExtra("latitude", values.get("byChanceLatitude").toString());
					intent.putExtra("longitude", values.get("byChanceLongitude").toString());
					QueryService.enqueue(context, intent);
				}
				table = null;
				break;
			}
			case 44: {
				// preloginloc holds one row, replaced locally with no server call.
				SQLiteDatabase writableDb = databaseHelper.getWritableDatabase();
				writableDb.delete("preloginloc", null, null);
				writableDb.insert("preloginloc", null, values);
				table = null;
				break;
			}
			case 45: {
				// The point is sent as command 59 and then stored locally as the single
				// preloginloc row.
				HashMap<String, Double> payload = new HashMap<String, Double>();
				payload.put("lat", values.getAsDouble("lat"));
				payload.put("long", values.getAsDouble("lon"));
				sendCommand(uri, ServiceMessageParser.toJson(payload), null, 59);

				SQLiteDatabase writableDb = databaseHelper.getWritableDatabase();
				writableDb.delete("preloginloc", null, null);
				writableDb.insert("preloginloc", null, values);
				table = null;
				break;
			}
			default:
				// Unmatched Uris only log and return 0, unlike query, insert and delete, which
				// throw.
				AppLog.logError("SAMProvider", "Attempted to update but URI didn't match an expected scheme.", null);
				table = null;
		}

		// A plain update returns the number of rows changed; an upsert counts as 1 when a positive
		// row id comes back.
		if (!isInsert && table != null) {
			rowsUpdated = db.update(table, values, whereClause, whereArgs);
		} else if (table != null && db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0L) {
			rowsUpdated = 1;
		}
		return rowsUpdated;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Starts at 1 so branches that do not count rows, such as the database reset, still notify
		// observers.
		int rowsDeleted = 1;

		switch (URI_MATCHER.match(uri)) {
			case 3:
			case 4: {
				// Logging out clears query_results, sends command 43 with the username query
				// parameter, then removes the user's tables in one transaction; the count returned
				// is that of the login rows.
				db.delete("query_results", null, null);
				sendCommand(uri, null, uri.getQueryParameter("username"), 43);
				db.beginTransaction();
				rowsDeleted = db.delete("login", null, null);
				db.delete("profiles", null, null);
				db.delete("profile_photos", null, null);
				db.delete("messages_threaded", null, null);
				db.delete("messages_conversation", null, null);
				db.delete("list_alllike", null, null);
				db.delete("list_dislike", null, null);
				db.delete("list_like", null, null);
				db.setTransactionSuccessful();
				db.endTransaction();
				break;
			}
			case 10: {
				rowsDeleted = db.delete("maplocs", where, whereArgs);
				break;
			}
			case 12: {
				rowsDeleted = db.delete("tmpSettings", where, whereArgs);
				break;
			}
			case 14: {
				rowsDeleted = db.delete("locupdate", where, whereArgs);
				break;
			}
			case 19: {
				if (uri.getQueryParameter("_id") != null) {
					// With _id in the query, one photo is deleted on the server (command 26), the
					// cached profile's photo list is updated, then the row is removed; without it,
					// only a local delete with the caller's where clause runs.
					int photoId = Integer.parseInt(uri.getQueryParameter("_id"));
					String username = uri.getLastPathSegment();
					String[] photoIDWhereClause = {Integer.toString(photoId)};

					Intent intent = buildServiceIntent(26, uri);
					intent.putExtra("id", photoId);
					QueryService.enqueue(context, intent);

					updatePhotoFlags(username, photoId, false, true);

					rowsDeleted = db.delete("profile_photos", "_id=?", photoIDWhereClause);
					break;
				}
				rowsDeleted = db.delete("profile_photos", where, whereArgs);
				break;
			}
			case 20: {
				// The last path segment names the user removed from the list on the server; the
				// local delete uses the caller's where clause.
				sendCommand(uri, null, uri.getLastPathSegment(), 31);
				rowsDeleted = db.delete("list_blocked", where, whereArgs);
				break;
			}
			case 21: {
				sendCommand(uri, null, uri.getLastPathSegment(), 32);
				rowsDeleted = db.delete("list_hot", where, whereArgs);
				break;
			}
			case 24: {
				HashMap<String, String> payload = new HashMap<String, String>();
				// The password from the query parameter goes in the payload for command 35; 0 is
				// returned, so no notification is sent.
				payload.put("password", uri.getQueryParameter("password"));
				sendCommand(uri, ServiceMessageParser.toJson(payload), null, 35);
				rowsDeleted = 0;
				break;
			}
			case 30: {
				// The database is closed and its file deleted; getWritableDatabase then recreates
				// it through DatabaseHelper.onCreate.
				db.close();
				AppLog.logWarning("SAMProvider", "Deleting database due to corruption or other irrecoverable error.", null);
				AppLog.logInfo("SAMProvider", "Delete successful? " + context.deleteDatabase("samdb"));
				databaseHelper.getWritableDatabase();
				break;
			}
			case 31: {
				// whereArgs is a list of interlocutors, one conversation each, and must not be
				// null.
				rowsDeleted = deleteConversations(db, uri, whereArgs);
				break;
			}
			case 43: {
				rowsDeleted = db.delete("mingleRoomList", where, whereArgs);
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown Uri " + uri);
		}

		// Observers of the Uri are told only when something was reported as deleted.
		if (rowsDeleted > 0) {
			context.getContentResolver().notifyChange(uri, null);
		}

		return rowsDeleted;
	}

	/**
	 * Writes a login outcome into the login row named by originRow and saves the fetch state.
	 * Returns the origin Uri with that row id appended when the row was updated, or the plain
	 * origin Uri when no row matched.
	 */
	protected final Uri storeLoginResult(Bundle resultData, String jsonData, Uri originUri, boolean loginSuccess) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		ContentValues loginValues = new ContentValues();
		// The service's own result code is copied from the bundle.
		loginValues.put("result", Integer.valueOf(resultData.getInt("resultCode")));
		// Clears the posting status set by insert.
		loginValues.put("status", "");

		String[] messages;
		int state;
		if (loginSuccess) {
			// jsonData is a LoginResult object.
			LoginResult loginResult = parseLoginResult(jsonData);
			if (loginResult != null) {
				// A non-empty server login message becomes the single message saved with state 2.
				messages = !TextUtils.isEmpty(loginResult.getLoginMessage())
						? new String[]{loginResult.getLoginMessage()}
						: null;
				loginValues.put("username", loginResult.getUsername());
				state = 2;
			} else {
				((SAMApplication) context.getApplicationContext()).getTracker()
						.send(new HitBuilders.EventBuilder().setCategory("Android:Error")
								.setAction("LoginResult == null in SamProvider.handleLogin").setLabel(originUri.toString()).build());
				// A success result that fails to parse is reported to analytics and saved as state
				// 3 with an internal error message.
				messages = new String[]{getContext().getString(R.string.sam_internal_error)};
				state = 3;
			}
		} else {
			messages = buildErrorMessages(jsonData);
			state = 3;
		}

		FetchState.saveStateWithMessages(this, originUri, resultData.getLong("originRow"), state, messages, 0);

		long rowID = resultData.getLong("originRow");
		// rowID is a long, so concatenating it into the clause yields only digits.
		if (db.update("login", loginValues, "_id=" + rowID, null) > 0) {
			return ContentUris.withAppendedId(originUri, rowID);
		}
		return originUri;
	}

	/**
	 * No response body gives a generic service error; otherwise the server's messages are parsed
	 * with mode 3.
	 */
	private String[] buildErrorMessages(String loginJson) {
		return loginJson == null ? new String[]{context.getString(R.string.sam_service_error)}
				: ServiceMessageParser.getMessages(context, 3, loginJson);
	}

	/**
	 * Returns null on any parsing failure, logging whether the data was null or undecodable.
	 */
	private static LoginResult parseLoginResult(String jsonData) {
		LoginResult loginResult = null;
		try {
			loginResult = ServiceMessageParser.fromJson(jsonData, LoginResult.class);
		} catch (Exception e) {
			if (jsonData == null) {
				AppLog.logError("SAMProvider", "Login response is null!", null);
			} else {
				AppLog.logError("SAMProvider", "Can't decode login response", e);
			}
		}
		return loginResult;
	}

	/**
	 * Synchronized because results of commands 9, 10 and 41 arrive on separate threads and share
	 * one tmpSettings fetch state. One round: the first arrival clears tmpSettings and saves state
	 * 1 with count 1, the second saves count 2, the third sees count 2, saves state 2 with count 3
	 * and notifies.
	 */
	protected final synchronized void storeProxyData(Uri uri, String jsonData, int command) {
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		ContentValues settingValues = new ContentValues();
		JsonObject settingsJson = new JsonParser().parse(jsonData).getAsJsonObject();

		// The three proxy requests share one fetch state; only the last one to arrive notifies.
		FetchState fetchState = FetchState.queryFromProvider(this, SamContract.TmpSettingsColumns.contentUri);
		int totalResults = fetchState.totalResults;
		boolean shouldNotify = true;
		// A count of -1 or a finished state 2 means a new round begins; otherwise this result
		// joins the round in progress.
		if (totalResults != -1 && fetchState.state != 2) {
			if (fetchState.totalResults >= 2) {
				FetchState.saveStateWithKeyString(this, fetchState.uri, null, 2, fetchState.totalResults + 1);
			} else {
				FetchState.saveStateWithKeyString(this, fetchState.uri, null, 1, fetchState.totalResults + 1);
				shouldNotify = false;
			}
		} else {
			db.delete("tmpSettings", null, null);
			FetchState.saveStateWithKeyString(this, SamContract.TmpSettingsColumns.contentUri, null, 1, 1);
			shouldNotify = false;
		}

		String[] keys;
		String[] columns;
		String[] indexValues;
		if (command == 9) {
			keys = PROFILE_PRIVACY_KEYS;
			columns = PRIVACY_COLUMNS;
			indexValues = null;
		} else if (command == 10) {
			keys = NOTIFICATION_KEYS;
			columns = NOTIFICATION_COLUMNS;
			indexValues = INDEX_VALUES;
		} else if (command == 41) {
			keys = DISTANCE_KEYS;
			columns = MESSAGE_PRIVACY_COLUMNS;
			indexValues = null;
		} else {
			throw new IllegalArgumentException("Unknown proxy command " + command);
		}
		for (int index = 0; index < keys.length; index++) {
			try {
				// The JSON text must parse as an integer; anything else, such as a quoted string
				// or true, throws and is logged, and that key is skipped.
				String value = settingsJson.get(keys[index]).toString();
				int intValue = Integer.parseInt(value);
				settingValues.put("idx", columns[index]);
				// For notifications, values 0 to 3 are stored as INDEX_VALUES[n] (2 is stored as
				// "2"); other commands and out-of-range values store the parsed text as is.
				if (command == 10 && intValue >= 0 && intValue < indexValues.length) {
					value = indexValues[intValue];
				}
				settingValues.put("val", value);
				db.insert("tmpSettings", null, settingValues);
			} catch (Exception e) {
				AppLog.logError("SAMProvider", "Error retrieving proxydata " + keys[index], e);
			}
		}

		if (shouldNotify) {
			context.getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Only the map Uri has a batch path; any other Uri uses the base class behavior.
		if (URI_MATCHER.match(uri) != 10) {
			return super.bulkInsert(uri, values);
		}
		final SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.beginTransaction();
		// The delete and inserts share one transaction, so the old map rows are replaced all at
		// once.
		db.delete("maplocs", null, null);
		int numInserted = 0;
		for (ContentValues value : values) {
			if (db.insert("maplocs", null, value) != -1L) {
				numInserted++;
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		ContentResolver resolver = getContext().getContentResolver();
		resolver.notifyChange(uri, null);
		// Also notify the raw map data uri as well.
		resolver.notifyChange(SamContract.MapLocsColumns.contentUri, null);
		return numInserted;
	}

	// Processes the result of a thread list request.
	// Upon success, all threads in the database are replaced by the given ones.
	protected final void storeThreadList(Uri originUri, Bundle resultData) {
		int numInsertedThreads = 0;
		int numInsertedMessages = 0;

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// threadList is an array of ContentValues, one per thread.
			ContentValues[] newThreads = (ContentValues[]) resultData.getParcelableArray("threadList");

			// Every stored thread is replaced by the server's list.
			db.delete("messages_threaded", null, null);
			for (ContentValues threadCV : newThreads) {
				if (db.insertWithOnConflict("messages_threaded", null, threadCV, SQLiteDatabase.CONFLICT_REPLACE) > -1L) {
					++numInsertedThreads;
				}
			}

			// threads maps each interlocutor to that conversation's message array.
			Bundle newThreadMessages = resultData.getBundle("threads");
			if (newThreadMessages != null) {
				for (ContentValues threadCV : newThreads) {
					String conversationKey = threadCV.getAsString("interlocutor");

					try {
						ContentValues[] conversationMessages = (ContentValues[]) newThreadMessages.getParcelableArray(conversationKey);
						if (conversationMessages != null) {
							numInsertedMessages += insertConversationMessages(db, conversationMessages);
						}
					} catch (Exception e) {
						AppLog.logError("SAMProvider", "Couldn't insert thread for " + conversationKey, e);
					}
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();

			AppLog.logDebug("SAMProvider", "Inserted " + numInsertedThreads + " threads, " + numInsertedMessages + " messages", null);
			// The message count is saved separately under the conversation Uri so observers of
			// that Uri see it too.
			FetchState.saveState(this, originUri, -1L, 2, numInsertedThreads);
			FetchState.saveState(this, SamContract.MessagesConversationColumns.contentUri, -1L, 2, numInsertedMessages);
		} catch (Exception e) {
			// Ending without setTransactionSuccessful rolls back, so the old thread list survives
			// a failure.
			db.endTransaction();
			AppLog.logError("SAMProvider", "Could not insert new conversation list: ", e);
			FetchState.saveStateWithMessages(this, originUri, -1L, 3, new String[]{context.getString(R.string.sam_internal_error)}, 0);
		}

		ContentResolver resolver = context.getContentResolver();
		resolver.notifyChange(originUri, null);
		// The threaded Uri is notified separately only when threads were inserted and the origin
		// is a different path.
		if (numInsertedThreads > 0 && !originUri.getPath()
				.equals(SamContract.MessagesThreadedColumns.contentUri.getPath())) {
			resolver.notifyChange(SamContract.MessagesThreadedColumns.contentUri, null);
		}
		if (numInsertedMessages > 0) {
			resolver.notifyChange(SamContract.MessagesConversationColumns.contentUri, null);
		}
	}

	protected final void updateConversationThread(Uri originUri, String jsonData) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.beginTransaction();
		boolean updateMessagesThreadedTable = false;
		try {
			// Server messages are converted relative to the session's username.
			ContentValues[] conversationCVs =
					ConversationMessageConverter.toMessageContentValues(Session.getInstance().getUsername(), jsonData);
			int numInserted = insertConversationMessages(db, conversationCVs);

			// Update the messages threaded table with the newest message of the conversation.
			if (conversationCVs.length > 0) {
				// All converted messages are taken to belong to one conversation, so the first one
				// names the interlocutor.
				String[] interlocutorArgs = {conversationCVs[0].getAsString("interlocutor")};

				// Grouping by interlocutor with MAX(date_sent) makes SQLite take the other columns
				// from the newest message of that conversation.
				Cursor cursor = db.query(
						"messages_conversation",
						new String[]{"*", "MAX(date_sent)"},
						"interlocutor = ?",
						interlocutorArgs,
						"interlocutor",
						null, null);
				int threadMatches = cursor.getCount();
				if (threadMatches != 0 && cursor.moveToFirst()) {
					if (threadMatches > 1) {
						AppLog.logWarning("SAMProvider", "MAX() returned more threads than one: " + threadMatches, null);
					}
					ConversationMessage conversationMessage = ConversationMessageConverter.toConversationMessage(cursor, false);
					cursor.close();

					ContentValues cv = new ContentValues();
					cv.put("msgtype", Integer.valueOf(conversationMessage.getType()));
					cv.put("subtype", Integer.valueOf(conversationMessage.getSubType()));
					cv.put("gender", Integer.valueOf(conversationMessage.getGender()));
					cv.put("body", conversationMessage.getBody());
					cv.put("is_read", conversationMessage.isRead());
					cv.put("date_sent", conversationMessage.getDateSent());

					// Only an existing thread row is updated; no thread is created here.
					if (db.update("messages_threaded", cv, "interlocutor = ?", interlocutorArgs) != 0) {
						updateMessagesThreadedTable = true;
					}
				} else {
					cursor.close();
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();

			AppLog.logDebug("SAMProvider", "Inserted " + numInserted + " messages", null);
			FetchState.saveState(this, originUri, -1L, 2, numInserted);
		} catch (Exception e) {
			db.endTransaction();
			AppLog.logError("SAMProvider", "Could not insert new conversation thread: ", e);
			FetchState.saveStateWithMessages(this, originUri, -1L, 3, new String[]{context.getString(R.string.sam_internal_error)}, 0);
		}

		ContentResolver resolver = context.getContentResolver();
		resolver.notifyChange(originUri, null);
		if (!originUri.getPath().equals(SamContract.MessagesConversationColumns.contentUri.getPath())) {
			resolver.notifyChange(SamContract.MessagesConversationColumns.contentUri, null);
		}
		if (updateMessagesThreadedTable) {
			resolver.notifyChange(SamContract.MessagesThreadedColumns.contentUri, null);
		}
	}

	/**
	 * Conflicting rows are skipped with CONFLICT_IGNORE, so messages already stored are not
	 * overwritten.
	 */
	private static int insertConversationMessages(SQLiteDatabase db, ContentValues[] conversationCVs) {
		int numInserted = 0;
		for (ContentValues conversationCV : conversationCVs) {
			if (db.insertWithOnConflict("messages_conversation", null, conversationCV, SQLiteDatabase.CONFLICT_IGNORE) > -1L) {
				++numInserted;
			}
		}

		// Delete any sent message placeholders (negative IDs) of this conversation.
		if (conversationCVs.length > 0) {
			int deleted = db.delete("messages_conversation", "interlocutor=? AND _id < 0",
					new String[]{conversationCVs[0].getAsString("interlocutor")});
			if (deleted > 0) {
				AppLog.logVerbose("SAMProvider", "Deleted " + deleted + " sent message placeholders");
			}
		}
		return numInserted;
	}

	// Replaces the stored list with the given identifiers.
	protected final void replaceListItems(final String table, final String columnName, String jsonData) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// jsonData must be a JSON array of strings.
		String[] identifiers = ServiceMessageParser.fromJson(jsonData, String[].class);
		// The old list is cleared before the transaction starts, so it stays empty if the inserts
		// fail.
		db.delete(table, null, null);
		db.beginTransaction();
		int numInserted = 0;
		for (String identifier : identifiers) {
			ContentValues identifierValues = new ContentValues();
			identifierValues.put(columnName, identifier);
			if (db.insert(table, null, identifierValues) > -1L) {
				++numInserted;
			}
			// Lets other threads use the database between inserts without ending the transaction.
			db.yieldIfContendedSafely();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		AppLog.logDebug("SAMProvider", "Inserted " + numInserted + " list items", null);
	}

	protected final void storeViewedMeList(String listJson) {
		storeProfileList(listJson, "list_viewed_me", 1);
	}

	protected final void storeLikes(String allLikesData) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// The table is cleared before the transaction, so a parse failure below leaves the list
		// empty.
		db.delete("list_alllike", null, null);
		Likes allLikes = new Gson().fromJson(allLikesData, Likes.class);
		List<Likes.LikeItem> youlike = allLikes.getYoulikes();
		List<Likes.LikeItem> likeyou = allLikes.getLikesyou();
		List<Likes.LikeItem> mutual = allLikes.getMutuallikes();
		List<Likes.LikeItem> youdislike = allLikes.getYoudislikes();
		// Used to store each user once: mutual likes first, then dislikes, then likes that are not
		// mutual, then likes received that are neither mutual nor disliked. A user both liked and
		// mutual is stored once as "mutuallikes".
		Map<String, Boolean> mutualMap = new HashMap<String, Boolean>(mutual.size());
		Map<String, Boolean> youdislikeMap = new HashMap<String, Boolean>(youdislike.size());
		db.beginTransaction();
		int numInserted = 0;

		for (Likes.LikeItem likeItem : mutual) {
			mutualMap.put(likeItem.getUsername(), Boolean.TRUE);

			ContentValues likeItemValues = new ContentValues();
			likeItemValues.put("username", likeItem.getUsername());

			URL profilePic = likeItem.getPhoto();
			try {
				// Only mutual likes get their photo resized to SMALL; on a bad URL the original is
				// kept.
				profilePic = PhotoUrls.resizePhotoUrl(profilePic, PhotoUrls.PhotoSize.SMALL);
			} catch (MalformedURLException e) {
				AppLog.logError("SAMProvider", "Couldn't modify URL for " + likeItem.getUsername(), e);
			}
			likeItemValues.put("photoUrl", profilePic.toString());

			likeItemValues.put("type", "mutuallikes");
			if (db.insert("list_alllike", null, likeItemValues) > -1L) {
				++numInserted;
			}
		}

		for (Likes.LikeItem likeItem : youdislike) {
			youdislikeMap.put(likeItem.getUsername(), Boolean.TRUE);

			ContentValues likeItemValues = new ContentValues();
			likeItemValues.put("username", likeItem.getUsername());
			likeItemValues.put("photoUrl", likeItem.getPhoto().toString());
			likeItemValues.put("type", "youdislikes");
			if (db.insert("list_alllike", null, likeItemValues) > -1L) {
				++numInserted;
			}
		}

		for (Likes.LikeItem likeItem : youlike) {
			if (mutualMap.containsKey(likeItem.getUsername())) continue;
			ContentValues likeItemValues = new ContentValues();
			likeItemValues.put("username", likeItem.getUsername());
			likeItemValues.put("photoUrl", likeItem.getPhoto().toString());
			likeItemValues.put("type", "youlikes");
			if (db.insert("list_alllike", null, likeItemValues) > -1L) {
				++numInserted;
			}
		}
		for (Likes.LikeItem likeItem : likeyou) {
			// Skip users already listed as mutual likes or as disliked.
			if (mutualMap.containsKey(likeItem.getUsername())) continue;
			if (youdislikeMap.containsKey(likeItem.getUsername())) continue;
			ContentValues likeItemValues = new ContentValues();
			likeItemValues.put("username", likeItem.getUsername());
			likeItemValues.put("photoUrl", likeItem.getPhoto().toString());
			likeItemValues.put("type", "likesyou");
			if (db.insert("list_alllike", null, likeItemValues) > -1L) {
				++numInserted;
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		AppLog.logDebug("SAMProvider", "Inserted " + numInserted + " likes", null);
	}

	protected final void storeByChanceMatches(String userData) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Each match row stores the medium photo URL, age, last online time, coordinates and
		// counter.
		List<ByChanceMatchResults.ByChanceUser> byChanceMatchList = new Gson().fromJson(userData, ByChanceMatchResults.class)
				.getMatches();
		// The delete runs outside the transaction, so old matches are removed even if inserting
		// fails.
		db.delete("list_bychance_matches", null, null);
		db.beginTransaction();
		int numInserted = 0;
		for (ByChanceMatchResults.ByChanceUser byChanceMatch : byChanceMatchList) {
			ContentValues identifierValues = new ContentValues();
			identifierValues.put("name", byChanceMatch.getUsername());
			identifierValues.put("photoMediumQualityUrl", byChanceMatch.getPhoto().toString());
			identifierValues.put("age", byChanceMatch.getAge());
			identifierValues.put("lastOnline", byChanceMatch.getLastOnline());
			identifierValues.put("lat", byChanceMatch.getLatitude());
			identifierValues.put("lon", byChanceMatch.getLongitude());
			identifierValues.put("count", Integer.valueOf(byChanceMatch.getCounter()));

			if (db.insert("list_bychance_matches", null, identifierValues) > -1L) {
				++numInserted;
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		AppLog.logDebug("SAMProvider", "Inserted " + numInserted + " list items", null);
	}

	/**
	 * Replaces a whole profile list table: listType tells ProfileStore which column set to produce
	 * for it.
	 */
	private void storeProfileList(String jsonData, String tableName, int listType) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		Profile[] profiles = ServiceMessageParser.fromJson(jsonData, Profile[].class);
		db.delete(tableName, null, null);
		db.beginTransaction();
		int numInserted = 0;
		for (Profile profile : profiles) {
			// Each profile is cleaned of a duplicate primary photo before it is converted and
			// stored.
			PhotoUrls.removeDuplicatePrimaryPhoto(profile);
			if (db.insert(tableName, null, ProfileStore.toContentValuesOfType(profile, listType)) > -1L) {
				++numInserted;
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		AppLog.logDebug("SAMProvider", "Inserted " + numInserted + " list objects", null);
	}

	protected final void storeNewPeepsList(String listJson) {
		storeProfileList(listJson, "list_new_peeps", 2);
	}

	protected final void storeMingleRoomList(String jsonString) {
		storeProfileList(jsonString, "mingleRoomList", 4);
	}

	protected final void storeGeocodeResult(String jsonString, String requestedLocation) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		// The extracted status still contains its quotes.
		String statusString = ServiceMessageParser.extractField(jsonString, "status");
		// Strips the quotes: "\"OK\"" becomes "OK".
		String status = statusString.substring(1, statusString.length() - 1);

		// OK replaces rows for this location text; ZERO_RESULTS just deletes them; any other
		// status logs and keeps the old rows.
		if (status.equals("OK")) {
			db.delete("geolocpoint", "requested_location=?", new String[]{requestedLocation});

			JsonArray resultsArray = (JsonArray) new JsonParser().parse(ServiceMessageParser.extractField(jsonString, "results"));

			int numInserted = 0;
			long now = System.currentTimeMillis();

			for (JsonElement elem : resultsArray) {
				JsonObject result = (JsonObject) elem;
				GeocodeLocation geoloc = new GeocodeLocation(
						requestedLocation,
						result.getAsJsonPrimitive("formatted_address").getAsString(),
						result.getAsJsonObject("geometry").getAsJsonObject("location"),
						now);
				if (db.insert("geolocpoint", null, GeocodeLocationConverter.toContentValues(geoloc)) > -1L) {
					++numInserted;
				}
			}

			AppLog.logDebug("SAMProvider", "Inserted " + numInserted + " geocoded locations of " + resultsArray.size(), null);
			return;
		}
		if (status.equals("ZERO_RESULTS")) {
			db.delete("geolocpoint", "requested_location=?", new String[]{requestedLocation});
			return;
		}
		AppLog.logWarning("SAMProvider", "Unexpected status from geocode API: " + status, null);
	}

	/**
	 * Returns the number of rows stored for the point, 0 for empty input or no results.
	 */
	protected final int storeReverseGeocodeResult(String jsonString, double lat, double lon) {
		int numInserted = 0;
		if (TextUtils.isEmpty(jsonString)) {
			return 0;
		}

		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		// The extracted status still contains its quotes.
		String statusString = ServiceMessageParser.extractField(jsonString, "status");
		String status = statusString.substring(1, statusString.length() - 1);

		// Always delete older entries for this coordinate.
		db.delete("point_to_geoloc", "requested_lat=? AND requested_lon=?",
				new String[]{Double.toString(lat), Double.toString(lon)});

		if (status.equals("OK")) {
			JsonArray resultsArray = (JsonArray) new JsonParser().parse(ServiceMessageParser.extractField(jsonString, "results"));

			// Seconds here, matching the lastFetched comparison in the point_to_geoloc query.
			long now = System.currentTimeMillis() / 1000L;

			for (JsonElement elem : resultsArray) {
				JsonObject result = (JsonObject) elem;
				ContentValues cv = new ContentValues();
				cv.put("requested_lat", Double.valueOf(lat));
				cv.put("requested_lon", Double.valueOf(lon));
				// result_num advances only after a successful insert, so numbering has no gaps:
				// with three results and the second failing, the stored rows get 1 and 2.
				int resultNum = numInserted + 1;
				cv.put("result_num", Integer.valueOf(resultNum));
				cv.put("formatted_address", result.get("formatted_address").getAsString());
				cv.put("address_components", result.get("address_components").toString());
				cv.put("types", result.get("types").toString());
				cv.put("lastFetched", Long.valueOf(now));
				if (db.insert("point_to_geoloc", null, cv) > -1L) {
					numInserted = resultNum;
				}
			}

			AppLog.logDebug("SAMProvider", "Inserted " + numInserted + " reverse-geocoded locations " + resultsArray.size(), null);
		} else if (!status.equals("ZERO_RESULTS")) {
			AppLog.logWarning("SAMProvider", "Unexpected status from reverse geocode API: " + status, null);
		}
		return numInserted;
	}

	protected final void storeGeolocs(String jsonData, int type, String country, String region) {
		insertGeolocs(new JsonParser().parse(jsonData).getAsJsonArray(), type, country, region);
	}

	/**
	 * The delete picks the scope to replace: type 1 clears all geolocs, type 2 the regions of one
	 * country, type 3 the cities of one country and region; other types throw.
	 */
	final void insertGeolocs(JsonArray jsonArray, int type, String country, String region) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.beginTransaction();
		int numInserted = 0;
		// Types: 1 = countries, 2 = regions of a country, 3 = cities of a region.
		switch (type) {
			case 1:
				db.delete("geolocs", null, null);
				break;
			case 2:
				db.delete("geolocs", "location_type=? AND parent_country=?",
						new String[]{Integer.toString(type), country});
				break;
			case 3:
				db.delete("geolocs", "location_type=? AND parent_country=? AND parent_region=?",
						new String[]{Integer.toString(type), country, region});
				break;
			default:
				throw new IllegalArgumentException("Unknown type " + type);
		}
		for (JsonElement elem : jsonArray) {
			ContentValues cv = new ContentValues();
			// Each array element must be a JSON string naming the place.
			cv.put("name", elem.getAsString());
			cv.put("location_type", Integer.valueOf(type));
			cv.put("parent_country", country);
			cv.put("parent_region", region);
			if (db.insert("geolocs", null, cv) > -1L) {
				++numInserted;
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		AppLog.logDebug("SAMProvider", "Inserted " + numInserted + " geolocations of type " + type, null);
	}

	/**
	 * Deletes each interlocutor's thread and messages locally and asks the server to delete it
	 * (command 58). Returns only the number of thread rows deleted.
	 */
	private int deleteConversations(SQLiteDatabase db, Uri originUri, String[] interlocutors) {
		int deleted = 0;
		for (String interlocutor : interlocutors) {
			deleted += db.delete("messages_threaded", "interlocutor=?", new String[]{interlocutor});
			db.delete("messages_conversation", "interlocutor=?", new String[]{interlocutor});
			sendCommand(originUri, null, interlocutor, 58);
		}
		return deleted;
	}

	/**
	 * Returns profile rows plus photo rows removed and always notifies both profile and photo
	 * Uris.
	 */
	protected final int deleteProfileData(String profileName) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String[] nameArgs = {profileName};
		int deleted = db.delete("profiles", "name=?", nameArgs)
				+ db.delete("profile_photos", "username=?", nameArgs);

		context.getContentResolver().notifyChange(SamContract.ProfilePhotosColumns.contentUri, null);
		context.getContentResolver().notifyChange(SamContract.ProfilesColumns.contentUri, null);
		return deleted;
	}

	// If threads is set, send the known threads with their newest message date along with the request.
	private void requestThreads(Uri callerUri, boolean threads) {
		// Map of interlocutor to the date of the stored thread, read from THREAD_PROJECTION.
		Bundle threadInfo;
		if (threads) {
			threadInfo = new Bundle();
			Cursor cursor = databaseHelper.getReadableDatabase()
					.query(true, "messages_threaded", THREAD_PROJECTION, null, null, null, null, null, null);

			while (cursor.moveToNext()) {
				threadInfo.putString(cursor.getString(0), cursor.getString(1));
			}

			cursor.close();
		} else {
			threadInfo = null;
		}

		Intent intent = buildServiceIntent(56, callerUri);
		intent.putExtra("currentThreads", threadInfo);

		// Both the caller's Uri and the threaded Uri get state 0 before the request is enqueued.
		FetchState.saveState(this, callerUri, -1L, 0, 0);
		FetchState.saveState(this, SamContract.MessagesThreadedColumns.contentUri, -1L, 0, 0);

		QueryService.enqueue(context, intent);
	}

	protected final Intent buildServiceIntent(int command, Uri originUri) {
		return createIntent(resultReceiver, context, command, originUri);
	}

	/**
	 * Builds an explicit ACTION_SYNC Intent for QueryService with the receiver, command and origin
	 * Uri; the Uri's "special" parameter, when present, is copied as its own extra.
	 */
	public static Intent createIntent(ResultReceiver resultReceiver,
									  Context context,
									  int command,
									  Uri originUri) {
		Intent intent = new Intent(Intent.ACTION_SYNC, null, context, QueryService.class);
		intent.putExtra("receiver", resultReceiver);
		intent.putExtra("command", command);
		if (originUri != null) {
			intent.putExtra("special", originUri.getQueryParameter("special"));
		}

		intent.putExtra("originUri", originUri);
		return intent;
	}

	/**
	 * Status 2 marks the message row as sent; -2 deletes it and restores the thread preview from
	 * the backup; other values change nothing.
	 */
	protected final void updateMessageStatus(Bundle resultData, int status) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		String[] whereArgs = {Long.toString(resultData.getLong("originRow"))};

		if (status == 2) {
			ContentValues messageValues = new ContentValues(1);
			messageValues.put("status", Integer.valueOf(status));
			db.update("messages_conversation", messageValues, "_id=?", whereArgs);
			return;
		}
		if (status == -2) {
			// Remove the sent message stub and restore the last message data in the threads table.
			db.delete("messages_conversation", "_id=?", whereArgs);

			try {
				Bundle lastMessage = resultData.getBundle("lastMessageBackup");
				// A backup flagged as existing restores the previous preview fields; without the
				// flag the thread row for the interlocutor is deleted.
				if (lastMessage != null && lastMessage.getBoolean("is_interlocutor_exist")) {
					String interlocutor = lastMessage.getString("interlocutor");
					ContentValues cv = new ContentValues();
					cv.put("interlocutor", interlocutor);
					cv.put("body", lastMessage.getString("body"));
					cv.put("is_read", Integer.valueOf(lastMessage.getInt("is_read")));
					cv.put("msgtype", Integer.valueOf(lastMessage.getInt("msgtype")));
					cv.put("subtype", Integer.valueOf(lastMessage.getInt("subtype")));
					cv.put("date_sent", lastMessage.getString("date_sent"));
					db.update("messages_threaded", cv, "interlocutor=?", new String[]{interlocutor});
				} else {
					db.delete("messages_threaded", "interlocutor=?",
							new String[]{lastMessage.getString("interlocutor")});
				}

				// The backup is removed from the bundle once applied.
				resultData.remove("lastMessageBackup");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads tmpSettings back into three server-keyed maps and sends them as command 11. Missing
	 * keys default to 0, and a notification value goes back through INDEX_VALUES, so "3" becomes
	 * 3.
	 */
	private void loadPrivacySettings() {
		SQLiteDatabase readableDb = databaseHelper.getReadableDatabase();
		SQLiteQueryBuilder tmpSettingsBuilder = new SQLiteQueryBuilder();
		Intent intent = buildServiceIntent(11, SamContract.TmpSettingsColumns.contentUri);

		Map<String, Integer> privacyValueMap = new HashMap<String, Integer>();
		Map<String, Integer> distanceValueMap = new HashMap<String, Integer>();
		Map<String, Integer> notificationValueMap = new HashMap<String, Integer>();

		List<String> privacyColumnList = Arrays.asList(PRIVACY_COLUMNS);
		List<String> distanceColumnList = Arrays.asList(MESSAGE_PRIVACY_COLUMNS);
		List<String> notificationColumnList = Arrays.asList(NOTIFICATION_COLUMNS);
		List<String> indexValueList = Arrays.asList(INDEX_VALUES);

		tmpSettingsBuilder.setTables("tmpSettings");

		Cursor cursor = tmpSettingsBuilder.query(readableDb, SamContract.TmpSettingsColumns.projection, null, null, null, null, null);
		while (cursor.moveToNext()) {
			String keyStr = cursor.getString(cursor.getColumnIndex("idx"));
			String valueStr = cursor.getString(cursor.getColumnIndex("val"));
			int privacyIndexOf = privacyColumnList.indexOf(keyStr);
			int distanceIndexOf = distanceColumnList.indexOf(keyStr);
			// The idx column decides the group: privacy columns first, then distance, and any
			// other column is treated as a notification setting.
			if (privacyIndexOf >= 0) {
				privacyValueMap.put(PROFILE_PRIVACY_KEYS[privacyIndexOf], Integer.parseInt(valueStr));
			} else if (distanceIndexOf >= 0) {
				distanceValueMap.put(DISTANCE_KEYS[distanceIndexOf], Integer.parseInt(valueStr));
			} else {
				int notificationIndexOf = notificationColumnList.indexOf(keyStr);
				int valueIndexOf = indexValueList.indexOf(valueStr);
				notificationValueMap.put(NOTIFICATION_KEYS[notificationIndexOf], valueIndexOf);
			}
		}
		cursor.close();

		for (String key : PROFILE_PRIVACY_KEYS) {
			if (!privacyValueMap.containsKey(key)) {
				privacyValueMap.put(key, 0);
			}
		}

		for (String key : NOTIFICATION_KEYS) {
			if (!notificationValueMap.containsKey(key)) {
				notificationValueMap.put(key, 0);
			}
		}

		for (String key : DISTANCE_KEYS) {
			if (!distanceValueMap.containsKey(key)) {
				distanceValueMap.put(key, 0);
			}
		}
		intent.putExtra("payload-privacy", ServiceMessageParser.toJson(privacyValueMap));
		intent.putExtra("payload-notifications", ServiceMessageParser.toJson(notificationValueMap));
		intent.putExtra("payload-distance", ServiceMessageParser.toJson(distanceValueMap));
		QueryService.enqueue(context, intent);
	}

	/**
	 * Updates the cached profile to match a photo change: isPrimary moves the photo to the front
	 * and makes it the main photo, deleted removes it, and a call with neither only logs.
	 */
	private void updatePhotoFlags(String profileName, long photoID, boolean isPrimary, boolean deleted) {
		if (!isPrimary && !deleted) {
			AppLog.logError("SAMProvider", "No update to do for profile " + profileName + " photo " + photoID, null);
			return;
		}

		Profile profile = ProfileStore.loadProfile(context, profileName, false, false);
		if (profile != null) {
			// Check if the full photo is deleted. Only applies to a deleting operation.
			if (deleted && profile.getFullPhoto() != null && PhotoMetadata.hasID(profile.getFullPhoto().toString(), photoID)) {
				profile.setPhoto(null);
			}
			for (URL photo : profile.getPhotos()) {
				// Find the right photo.
				if (PhotoMetadata.hasID(photo.toString(), photoID)) {
					if (isPrimary) {
						profile.getPhotos().remove(photo);
						profile.getPhotos().add(0, photo);
						profile.setPhoto(photo);
					} else if (deleted) {
						profile.getPhotos().remove(photo);
					}
					// Stops after the match, since the list was just modified and the loop must
					// not continue over it.
					break;
				}
			}

			// skipRemoteUpdate=1 makes update write only locally, with no server call and no json
			// required.
			Uri updateUri = SamContract.ProfilesColumns.contentUri.buildUpon().appendQueryParameter("skipRemoteUpdate", "1").build();
			update(updateUri, ProfileStore.toContentValues(profile), "name=?", new String[]{profile.getUsername()});
		}
	}

	private Cursor queryWithTable(Uri uri, String table, String[] projection,
								  String selection,
								  String[] selectionArgs,
								  String sortOrder,
								  String sortOption,
								  int queryCode) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		return queryWithBuilder(uri, queryBuilder, projection, selection, selectionArgs, sortOrder, sortOption, queryCode);
	}

	// Returns the cached rows, or null after requesting them from the server.
	private Cursor queryWithBuilder(Uri uri, SQLiteQueryBuilder builder, String[] projection,
									String selection,
									String[] selectionArgs,
									String sortOrder,
									String sortOption,
									int queryCode) {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		ProviderQuery query = new ProviderQuery(uri);

		// sortOption is used only when the caller gives no order.
		Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null,
				TextUtils.isEmpty(sortOrder) && !TextUtils.isEmpty(sortOption) ? sortOption : sortOrder);

		boolean hasRows = cursor.moveToFirst();
		Cursor result = null;
		// Mode 1 always fetches and returns null; mode 0 returns rows when present and otherwise
		// fetches; any other mode returns the cursor even when empty.
		if (query.mode != 1 && (query.mode != 0 || hasRows)) {
			result = cursor;
		} else {
			cursor.close();
			sendCommand(uri, null, null, queryCode);
		}
		return result;
	}

	private Cursor queryLogin(String[] projection,
									String selection,
									String[] selectionArgs,
									String sortOrder,
									String limit) {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();

		// A limit is applied only when given; null returns all matching rows.
		if (limit != null) {
			return db.query("login", projection, selection, selectionArgs, null, null, sortOrder, limit);
		}
		return db.query("login", projection, selection, selectionArgs, null, null, sortOrder);
	}

	private Cursor queryGeolocs(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("geolocs");
		String order = TextUtils.isEmpty(sortOrder) ? "name ASC" : sortOrder;
		int locationType = 0;
		try {
			// A last segment that is not a number gives type 0, which applies no type filter.
			locationType = Integer.parseInt(uri.getLastPathSegment());
		} catch (Exception ignored) {
		}
		String typeSelection;
		switch (locationType) {
			case 0:
				typeSelection = null;
				break;
			case 1:
			case 2:
			case 3:
				typeSelection = "location_type=" + locationType;
				break;
			default:
				throw new IllegalArgumentException("Unknown GeoLocation type");
		}

		// The type filter is joined to the caller's selection with AND, or used alone when there
		// is none.
		Cursor cursor = queryBuilder.query(db, projection,
				!TextUtils.isEmpty(typeSelection)
						? (TextUtils.isEmpty(selection) ? typeSelection : selection + " AND " + typeSelection)
						: selection,
				selectionArgs, null, null, order);
		if (!cursor.moveToFirst()) {
			// Countries are stored from metadata (command 2), not fetched here, so an empty
			// country list throws.
			if (locationType == 1) {
				throw new IllegalStateException("No countries trying to get country list!");
			}
			cursor.close();
			Intent intent = buildServiceIntent(13, uri);
			// selectionArgs[0] must be the country, and for cities selectionArgs[1] the region.
			intent.putExtra("country", selectionArgs[0]);
			if (locationType == 3) {
				intent.putExtra("region", selectionArgs[1]);
			}
			intent.putExtra("type", locationType);
			QueryService.enqueue(context, intent);
			cursor = null;
		}
		return cursor;
	}

	@TargetApi(11)
	private Cursor checkIntegrity() {
		MatrixCursor cursor = new MatrixCursor(new String[]{"status"}, 1);

		try {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			try {
				cursor.addRow(new Integer[]{Integer.valueOf(db.isDatabaseIntegrityOk() ? 0 : 1)});
			} catch (NoSuchMethodError e) {
				try {
					// Fallback for platforms without isDatabaseIntegrityOk().
					SQLiteStatement stmt = db.compileStatement("PRAGMA integrity_check");
					String result = stmt.simpleQueryForString();
					stmt.close();
					cursor.addRow(new Integer[]{Integer.valueOf("ok".equals(result) ? 0 : 1)});
				} catch (SQLiteDoneException sqlde) {
					cursor.addRow(new Integer[]{Integer.valueOf(1)});
				}
			}
		} catch (SQLiteDatabaseCorruptException sqlce) {
			cursor.addRow(new Integer[]{Integer.valueOf(1)});
		}

		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * The profile name is the last path segment; allowStub set to anything but "0" also returns
	 * stub profiles. Fetches command 17 for the one-segment form and 3 for the two-segment form,
	 * returning null while fetching.
	 */
	private Cursor queryProfile(Uri uri, String[] projection, String selection, String[] selectionArgs, int uriMatch) {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		final List<String> pathSegments = uri.getPathSegments();
		ProviderQuery query = new ProviderQuery(uri);

		String profileName = pathSegments.get(pathSegments.size() - 1);
		boolean getStubProfile = uri.getQueryParameter("allowStub") != null && !"0".equals(uri.getQueryParameter("allowStub"));

		Cursor cursor = null;
		Cursor profileCursor;
		if (query.mode != 1) {
			builder.setTables("profiles");
			builder.appendWhere("name = ");
			builder.appendWhereEscapeString(profileName);
			// Profiles are cached for 1 day.
			builder.appendWhere(" AND lastFetched > " + (System.currentTimeMillis() / 1000L - 86400L));

			if (!getStubProfile) {
				builder.appendWhere(" AND isStub = 0");
			}
			// At most one profile newer than a day is returned.
			profileCursor = builder.query(db, projection, selection, selectionArgs, null, null, null, "1");
			profileCursor.moveToFirst();
		} else {
			profileCursor = null;
		}
		if (query.mode != 2 && (profileCursor == null || !profileCursor.moveToFirst())) {
			if (query.mode != 1) {
				AppLog.logVerbose("SAMProvider", "No profile found.");
			}
			if (profileCursor != null) {
				profileCursor.close();
			}

			Intent intent = buildServiceIntent(uriMatch == 15 ? 17 : 3, uri);
			intent.putExtra("profileName", profileName);

			QueryService.enqueue(context, intent);
		} else {
			cursor = profileCursor;
		}
		return cursor;
	}

	/**
	 * Empty payload or target strings are left out of the Intent rather than sent as empty extras.
	 */
	private void sendCommand(Uri uri, String serverPayload, String target, int cmd) {
		Intent intent = buildServiceIntent(cmd, uri);
		if (!TextUtils.isEmpty(serverPayload)) {
			intent.putExtra("payload", serverPayload);
		}
		if (!TextUtils.isEmpty(target)) {
			intent.putExtra("target", target);
		}
		QueryService.enqueue(context, intent);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Opens the database at schema version 28; raising that number runs onUpgrade with the old
	 * version.
	 */
	static final class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name) {
			super(context, name, null, 28);
		}

		/**
		 * True when sqlite_master lists the table name; a null cursor is logged and counts as
		 * missing.
		 */
		private static boolean tableExists(SQLiteDatabase db, String tableName) {
			final Cursor cursor = db.rawQuery(
					"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?",
					new String[] {tableName});

			if (cursor != null) {
				final boolean exists = cursor.getCount() > 0;
				cursor.close();
				return exists;
			}
			AppLog.logWarning("SAMProvider", "Didn't get a cursor back trying to query existence of " + tableName, null);
			return false;
		}

		private static void dropTable(SQLiteDatabase db, String tableName) {
			try {
				// Table names can't be bound as arguments; callers only pass fixed names.
				db.execSQL("DROP TABLE IF EXISTS \"" + tableName + "\"");
			} catch (SQLException ignored) {
			}
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			SamContract.ProfilesColumns.createTable(db);
			SamContract.ProfilePhotosColumns.createTable(db);
			SamContract.LoginColumns.createTable(db);
			SamContract.MetadataColumns.createTable(db);
			SamContract.MessagesConversationColumns.createTable(db);
			SamContract.MessagesThreadedColumns.createTable(db);
			SamContract.MapLocsColumns.createTable(db);
			SamContract.GeolocsColumns.createTable(db);
			SamContract.LocUpdateColumns.createTable(db);
			SamContract.PreloginLocColumns.createTable(db);
			SamContract.GeolocPointColumns.createTable(db);
			SamContract.PointToGeolocColumns.createTable(db);
			SamContract.ListBlockedColumns.createTable(db);
			SamContract.ListHotColumns.createTable(db);
			SamContract.ListLikeColumns.createTable(db);
			SamContract.ListDislikeColumns.createTable(db);
			SamContract.ListAllLikeColumns.createTable(db);
			SamContract.ListViewedMeColumns.createTable(db);
			SamContract.ListNewPeepsColumns.createTable(db);
			SamContract.QueryResultsColumns.createTable(db);
			SamContract.ListBychanceMatchesColumns.createTable(db);
			SamContract.MingleRoomListColumns.createTable(db);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			if (oldVer < 2) {
				SamContract.ListViewedMeColumns.createTable(db);
			}

			if (oldVer < 3) {
				SamContract.ListViewedMeColumns.recreateTable(db);
			}

			if (oldVer < 5) {
				SamContract.ListNewPeepsColumns.createTable(db);
			}

			if (oldVer < 8 && !tableExists(db, "point_to_geoloc")) {
				SamContract.PointToGeolocColumns.createTable(db);
			}

			if (oldVer < 11) {
				SamContract.ProfilesColumns.recreateTable(db);
			}

			if (oldVer < 13) {
				SamContract.LoginColumns.upgradeTable(db, oldVer, newVer);
				SamContract.ProfilesColumns.recreateTable(db);
			}

			if (oldVer < 14) {
				SamContract.MessagesConversationColumns.createTable(db);
			}

			if (oldVer < 15) {
				SamContract.ProfilesColumns.recreateTable(db);
			}

			if (oldVer < 17) {
				if (!tableExists(db, "list_alllike")) {
					SamContract.ListAllLikeColumns.createTable(db);
				}
				if (!tableExists(db, "list_like")) {
					SamContract.ListLikeColumns.createTable(db);
				}
				if (!tableExists(db, "list_dislike")) {
					SamContract.ListDislikeColumns.createTable(db);
				}
			}

			if (oldVer < 19) {
				SamContract.ProfilesColumns.recreateTable(db);
				SamContract.ListViewedMeColumns.recreateTable(db);
				SamContract.ListNewPeepsColumns.recreateTable(db);
			}

			if (oldVer < 20) {
				SamContract.LoginColumns.upgradeTable(db, oldVer, newVer);
			}

			if (oldVer < 21) {
				SamContract.ListBychanceMatchesColumns.createTable(db);
			}

			if (oldVer < 23) {
				SamContract.MingleRoomListColumns.createTable(db);
			}

			if (oldVer < 25) {
				SamContract.ListBychanceMatchesColumns.recreateTable(db);
			}

			if (oldVer < 26) {
				SamContract.MessagesConversationColumns.recreateTable(db);
				SamContract.MessagesThreadedColumns.recreateTable(db);
				dropTable(db, "messages_received");
				dropTable(db, "messages_sent");
				dropTable(db, "messages_winks");
				dropTable(db, "messages_alerts");
			}

			if (oldVer < 28) {
				SamContract.PreloginLocColumns.recreateTable(db);
			}

			// Metadata and query results are recreated on every upgrade.
			SamContract.MetadataColumns.recreateTable(db);
			SamContract.QueryResultsColumns.recreateTable(db);
		}
	}
}
