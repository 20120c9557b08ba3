/*
 * Holds and persists the fetch status of one remote request as one row of the query-results table
 * at SamContract.QueryResultsColumns.contentUri, keyed by the request URI with its query stripped.
 * Readers call queryFromResolver or queryFromProvider. These look up the row by originUri and turn
 * the cursor into a FetchState, or into a default state when no row exists. Writers build a new
 * FetchState and pass it to update, which rewrites the matching row through toContentValues. The
 * messages array and the extraData map are stored as JSON through ServiceMessageParser.
 * saveExtraData reads the stored row first, so new extra entries are merged into the old map
 * instead of replacing it.
 */
package com.bravario.android.data.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bravario.android.util.ServiceMessageParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Every field is final, but the extraData map itself can still change; saveExtraData adds entries
 * to a freshly loaded state's map before writing it back.
 */
public final class FetchState {
    /**
     * Seconds since the epoch when written by the save methods, which divide
     * System.currentTimeMillis() by 1000.
     */
    public final long                lastFetched;
    public final long                originKey;
    public final String              originKeyString;
    public final int                 state;
    public final int                 totalResults;
    public final int                 totalVisitedUserTillNow;
    public final String[]            messages;
    public final Map<String, String> extraData;
    public final Uri                 uri;

    /**
     * A null uri is rejected. A null originKeyString, messages or extraData becomes "", an empty
     * array or a new HashMap, so readers of these fields never meet null.
     */
    public FetchState(Uri uri, long originKey, String originKeyString, int state, int totalResults, int totalVisitedUserTillNow, String[] messages, long lastFetched, Map<String, String> extraData) {
        if (uri == null) {
            throw new IllegalArgumentException("Request URI cannot be null!");
        }
        this.uri = uri;
        this.originKey = originKey;
        if (originKeyString == null) {
            this.originKeyString = "";
        } else {
            this.originKeyString = originKeyString;
        }
        this.state = state;
        this.totalResults = totalResults;
        this.totalVisitedUserTillNow = totalVisitedUserTillNow;
        if (messages == null) {
            this.messages = new String[0];
        } else {
            this.messages = messages;
        }
        this.lastFetched = lastFetched;
        if (extraData != null) {
            this.extraData = extraData;
        } else {
            this.extraData = new HashMap();
        }
    }

    /**
     * The column names here are the ones fromCursor reads back, so a state survives a round trip.
     * The uri is stored as its string form and re-parsed, and messages and extraData are stored as
     * JSON text.
     */
    public final ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("originUri", this.uri.toString());
        contentValues.put("originKey", Long.valueOf(this.originKey));
        contentValues.put("originKeyString", this.originKeyString);
        contentValues.put("state", Integer.valueOf(this.state));
        contentValues.put("messages", ServiceMessageParser.toJson(this.messages));
        contentValues.put("totalResults", Integer.valueOf(this.totalResults));
        contentValues.put("totalVisitedUserTillNow", Integer.valueOf(this.totalVisitedUserTillNow));
        contentValues.put("extraData", ServiceMessageParser.toJson(this.extraData));
        contentValues.put("lastFetched", Long.valueOf(this.lastFetched));

        return contentValues;
    }

    // strips the query so that paged requests share one state row
    static Uri normalizeUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        return uri.buildUpon().query(null).build();
    }

    /**
     * A null or closed cursor throws. An empty cursor gives a default state with originKey -1,
     * totalResults -1, state 0 and the requested uri. Otherwise only the first row is read, its
     * uri is taken from the stored originUri column, and null JSON columns reach the constructor
     * as null, which turns them into empty values.
     */
    private static FetchState fromCursor(Uri uri, Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            throw new IllegalArgumentException("Invalid cursor or cursor state!");
        }
        FetchState fetchState;

        if (cursor.getCount() == 0) {
            fetchState = new FetchState(uri, -1, null, 0, -1, 0, null, 0, null);
        } else {
            cursor.moveToFirst();

            String messagesJson = cursor.getString(cursor.getColumnIndex("messages"));
            String extraDataJson = cursor.getString(cursor.getColumnIndex("extraData"));

            fetchState = new FetchState(Uri.parse(cursor.getString(cursor.getColumnIndex("originUri"))), cursor.getLong(cursor.getColumnIndex("originKey")), cursor.getString(cursor.getColumnIndex("originKeyString")), cursor.getInt(cursor.getColumnIndex("state")), cursor.getInt(cursor.getColumnIndex("totalResults")), cursor.getInt(cursor.getColumnIndex("totalVisitedUserTillNow")), messagesJson == null ? null : ServiceMessageParser.fromJson(messagesJson, String[].class), cursor.getLong(cursor.getColumnIndex("lastFetched")), extraDataJson == null ? null : ServiceMessageParser.fromJsonMap(extraDataJson));
        }
        return fetchState;
    }

    /**
     * The cursor is closed once it has been converted, so the returned state keeps no reference to
     * it.
     */
    public static FetchState queryFromResolver(ContentResolver contentResolver, Uri uri) {
        Cursor cursor;

        Uri normalizedUri = normalizeUri(uri);

        if (contentResolver == null || normalizedUri == null || Uri.EMPTY.equals(normalizedUri)) {
            if (contentResolver != null) {
                cursor = contentResolver.query(SamContract.QueryResultsColumns.contentUri, null, "originUri=?", new String[0], null);
            } else {
                cursor = null;
            }
        } else {
            try {
                cursor = contentResolver.query(SamContract.QueryResultsColumns.contentUri, null, "originUri=?", new String[]{normalizedUri.toString()}, null);
            } catch (Exception e) {
                e.printStackTrace();
                cursor = contentResolver.query(SamContract.QueryResultsColumns.contentUri, null, "originUri=?", new String[0], null);
            }
        }

        FetchState state = fromCursor(normalizedUri, cursor);
        cursor.close();
        return state;
    }

    /**
     * Performs the same lookup directly on a ContentProvider instance, as saveExtraData does from
     * the provider side. The uri must not be null, because the normalized form is turned into a
     * selection argument with toString.
     */
    public static FetchState queryFromProvider(ContentProvider contentProvider, Uri uri) {
        Uri normalizedUri = normalizeUri(uri);
        Cursor cursor = contentProvider.query(SamContract.QueryResultsColumns.contentUri, null, "originUri=?", new String[]{normalizedUri.toString()}, null);
        FetchState state = fromCursor(normalizedUri, cursor);
        cursor.close();
        return state;
    }

    /**
     * A null uri is ignored here. Otherwise this behaves as saveStateWithMessages with no
     * messages.
     */
    public static void saveState(ContentProvider contentProvider, Uri uri, long originKey, int state, int totalResults) {
        if (uri == null) {
            return;
        }
        saveStateWithMessages(contentProvider, uri, originKey, state, null, totalResults);
    }

    /**
     * Writes a whole new state: originKeyString is empty, totalVisitedUserTillNow is 0, extraData
     * is an empty map and lastFetched is the current time in seconds. Any extra data stored before
     * is therefore overwritten.
     */
    public static void saveStateWithMessages(ContentProvider contentProvider, Uri uri, long originKey, int state, String[] messages, int totalResults) {
        Uri normalizedUri = normalizeUri(uri);
        update(contentProvider, new FetchState(normalizedUri, originKey, null, state, totalResults, 0, messages, System.currentTimeMillis() / 1000, null), normalizedUri);
    }

    /**
     * The request is keyed by a string instead of a number, so originKey is written as -1.
     */
    public static void saveStateWithKey(ContentProvider contentProvider, Uri uri, String originKeyString, int state, String[] messages, int totalResults) {
        Uri normalizedUri = normalizeUri(uri);
        update(contentProvider, new FetchState(normalizedUri, -1, originKeyString, state, totalResults, 0, messages, System.currentTimeMillis() / 1000, null), normalizedUri);
    }

    public static void saveStateWithKeyString(ContentProvider contentProvider, Uri uri, String originKeyString, int state, int totalResults) {
        Uri normalizedUri = normalizeUri(uri);
        update(contentProvider, new FetchState(normalizedUri, -1, originKeyString, state, totalResults, 0, null, System.currentTimeMillis() / 1000, null), normalizedUri);
    }

    /**
     * The uri must already be normalized so that it equals the stored originUri value used in the
     * selection.
     */
    static void update(ContentProvider contentProvider, FetchState fetchState, Uri uri) {
        contentProvider.update(SamContract.QueryResultsColumns.contentUri, fetchState.toContentValues(), "originUri=?", new String[]{uri.toString()});
    }

    public static void saveExtraData(ContentProvider contentProvider, Uri uri, int totalResults, int totalVisitedUserTillNow, Map<String, String> map) {
        FetchState fetchState;

        Uri normalizedUri = normalizeUri(uri);
        // queryFromProvider returns a default state with an empty extraData map when no row
        // exists, so the merge below then yields just the new map.
        FetchState queryFromProvider = queryFromProvider(contentProvider, normalizedUri);

        // merge the new entries into the stored extra data
        if (queryFromProvider != null) {
            // Keys in map overwrite stored ones. For example, stored {pageSize=3} merged with
            // {pageSize=4, gpsAnonymous=x} gives {pageSize=4, gpsAnonymous=x}.
            queryFromProvider.extraData.putAll(map);
            fetchState = queryFromProvider;
        } else {
            fetchState = null;
        }

        // The state is always written as 2 here, with messages and originKeyString cleared and
        // lastFetched set to now in seconds.
        update(contentProvider, new FetchState(normalizedUri, -1, null, 2, totalResults, totalVisitedUserTillNow, null, System.currentTimeMillis() / 1000, fetchState != null ? fetchState.extraData : map), normalizedUri);
    }
}
