/*
 * Records the fetch status of one request URI as a row in the QueryResultsDao table and reads it
 * back. Each record is keyed by originUri, the request URI with its query string removed by
 * cleanUri, so lookups and updates for one path hit the same row whatever paging or mode
 * parameters were used. The updateQueryResults overloads build a new instance stamped with the
 * current time in seconds and turn it into ContentValues, serializing messages and extraData as
 * JSON. They then update the matching row through a ContentProvider. getQueryResults queries that
 * row, and fromCursor rebuilds an instance or returns a STATE_NOT_STARTED placeholder when no row
 * exists.
 */
package com.bravario.android.data.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bravario.android.util.GsonUtil;

import java.util.HashMap;
import java.util.Map;

public final class QueryResults {

    /**
     * Values stored in the state column and held in result.
     */
    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_ERROR = 3;

    public final Uri requestUri;
    /**
     * requestId is -1 when the record is keyed by requestIdString, and in the placeholder built by
     * fromCursor.
     */
    public final long requestId;
    public final String requestIdString;
    public final int result;
    public final String[] messages;
    public final int totalResults;
    /**
     * lastFetched is in seconds, not milliseconds, and is 0 in the placeholder.
     */
    public final long lastFetched;
    public final Map<String, String> extraData;

    /**
     * A null requestUri is rejected, while a null requestIdString, messages or extraData becomes
     * an empty string, an empty array or a new empty HashMap, so those fields are never null.
     * Arrays and maps passed in are kept as given, not copied.
     */
    public QueryResults(final Uri requestUri, final long requestId, final String requestIdString,
                        final int result, final int totalResults, final String[] messages,
                        final long lastFetched, Map<String, String> extraData) {
        if (requestUri == null) {
            throw new IllegalArgumentException("Request URI cannot be null!");
        } // else
        this.requestUri = requestUri;
        this.requestId = requestId;
        if (requestIdString == null) {
            this.requestIdString = "";
        } else {
            this.requestIdString = requestIdString;
        }

        this.result = result;
        this.totalResults = totalResults;
        if (messages == null) {
            this.messages = new String[0];
        } else {
            this.messages = messages;
        }
        this.lastFetched = lastFetched;
        if (extraData != null) {
            this.extraData = extraData;
        } else {
            this.extraData = new HashMap<String, String>();
        }
    }

    /**
     * Column names here must match those read by fromCursor; messages is stored as a JSON array
     * and extraData goes through GsonUtil.serializeHashMap.
     */
    public ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("originUri", requestUri.toString());
        cv.put("originKey", requestId);
        cv.put("originKeyString", requestIdString);
        cv.put("state", result);
        cv.put("messages", GsonUtil.toJson(messages));
        cv.put("totalResults", totalResults);
        cv.put("extraData", GsonUtil.serializeHashMap(extraData));
        cv.put("lastFetched", lastFetched);
        return cv;
    }

    protected static Uri cleanUri(final Uri uriWithPossibleQuery) {
        return uriWithPossibleQuery.buildUpon().query(null).build();
    }

    /**
     * Reads only the first row and leaves the cursor open for the caller to close.
     */
    public static QueryResults fromCursor(final Uri requestUri, final Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            throw new IllegalArgumentException("Invalid cursor or cursor state!");
        } // else
        QueryResults results;
        // With no stored row this returns a placeholder with requestId -1, totalResults -1,
        // lastFetched 0 and empty messages and extras, so this method never returns null.
        if (cursor.getCount() == 0) {
            results = new QueryResults(requestUri, -1, null, QueryResults.STATE_NOT_STARTED, -1, null, 0, null);
        } else {
            cursor.moveToFirst();
            // A null JSON column is passed on as null, and the constructor then turns it into an
            // empty array or map.
            final String jsonMessages = cursor.getString(cursor.getColumnIndex("messages"));
            final String jsonExtras = cursor.getString(cursor.getColumnIndex("extraData"));
            results = new QueryResults(Uri.parse(
                    cursor.getString(cursor.getColumnIndex("originUri"))),
                    cursor.getLong(cursor.getColumnIndex("originKey")),
                    cursor.getString(cursor.getColumnIndex("originKeyString")),
                    cursor.getInt(cursor.getColumnIndex("state")),
                    cursor.getInt(cursor.getColumnIndex("totalResults")),
                    jsonMessages == null ? null : GsonUtil.fromJson(jsonMessages, String[].class),
                    cursor.getLong(cursor.getColumnIndex("lastFetched")),
                    jsonExtras == null ? null : GsonUtil.deserializeHashMap(jsonExtras));
        }
        return results;
    }

    /**
     * Looks up by the cleaned URI through a ContentResolver, then closes the cursor after
     * fromCursor has read it.
     */
    public static QueryResults getQueryResults(final ContentResolver cr, final Uri requestUri) {
        final Uri uri = cleanUri(requestUri);
        final Cursor cursor = cr.query(SamContent.QueryResultsDao.CONTENT_URI, null,
                "originUri=?", new String[] { uri.toString() }, null);
        final QueryResults queryResults = fromCursor(uri, cursor);
        cursor.close();
        return queryResults;
    }

    /**
     * Same lookup as above but made straight on a ContentProvider, as the update methods below do.
     */
    public static QueryResults getQueryResults(final ContentProvider cp,
                                               final Uri requestUri) {
        final Uri uri = cleanUri(requestUri);
        final Cursor cursor = cp.query(SamContent.QueryResultsDao.CONTENT_URI, null,
                "originUri=?", new String[] { uri.toString() }, null);
        final QueryResults queryResults = fromCursor(uri, cursor);
        cursor.close();
        return queryResults;
    }

    /**
     * Each overload fills in its defaults, stamps lastFetched with the current time and ends in
     * the protected updateQueryResults; they differ only in the key type and which optional values
     * are set.
     */
    public static void updateQueryResults(final ContentProvider cp, final Uri requestUri,
                                           final long requestId, final int result,
                                           final int totalResults) {
        updateQueryResults(cp, requestUri, requestId, result, null, totalResults);
    }

    public static void updateQueryResults(final ContentProvider cp, final Uri requestUri,
                                          final long requestId, final int result,
                                          final int totalResults,
                                          final Map<String, String> extraData) {
        updateQueryResults(cp, requestUri, requestId, result, null, totalResults, extraData);
    }

    public static void updateQueryResults(final ContentProvider cp, final Uri requestUri,
                                           final long requestId, final int result,
                                           final String[] messages, final int totalResults) {
        // Milliseconds are divided down to whole seconds, for example 12,345 ms is stored as 12.
        final Uri uri = cleanUri(requestUri);
        final QueryResults results = new QueryResults(uri, requestId, null, result, totalResults,
                messages, System.currentTimeMillis() / 1000, null);
        updateQueryResults(cp, results, uri);
    }

    public static void updateQueryResults(final ContentProvider cp, final Uri requestUri,
                                          final long requestId, final int result,
                                          final String[] messages, final int totalResults,
                                          final Map<String, String> extraData) {
        final Uri uri = cleanUri(requestUri);
        Map<String, String> currentExtraData = extraData;
        // Reads the existing row so its extras can be merged. fromCursor returns a placeholder
        // with an empty map when no row exists, so oldResult is not null here. New entries
        // overwrite matching old keys: old {a=1, b=2} plus new {b=3} gives {a=1, b=3}. extraData
        // must be non-null, since HashMap.putAll throws on null.
        final QueryResults oldResult = QueryResults.getQueryResults(cp, uri);
        if(oldResult != null){
            oldResult.extraData.putAll(currentExtraData);
            currentExtraData = oldResult.extraData;
        }
        final QueryResults results = new QueryResults(uri, requestId, null, result, totalResults,
                messages, System.currentTimeMillis() / 1000, currentExtraData);
        updateQueryResults(cp, results, uri);
    }

    public static void updateQueryResults(final ContentProvider cp, final Uri requestUri,
                                           final String requestIdString, final int result,
                                           final int totalResults) {
        updateQueryResults(cp, requestUri, requestIdString, result, null, totalResults);
    }

    public static void updateQueryResults(final ContentProvider cp, final Uri requestUri,
                                           final String requestIdString, final int result,
                                           final String[] messages, final int totalResults) {
        final Uri uri = cleanUri(requestUri);
        // Keyed by string, so requestId is stored as -1.
        final QueryResults results = new QueryResults(uri, -1, requestIdString, result,
                totalResults, messages, System.currentTimeMillis() / 1000, null);
        updateQueryResults(cp, results, uri);
    }

    /**
     * Updates every row whose originUri equals the given URI; callers pass the cleaned URI so it
     * matches the stored key.
     */
    protected static void updateQueryResults(final ContentProvider cp, final QueryResults results,
                                              final Uri requestUri) {
        cp.update(SamContent.QueryResultsDao.CONTENT_URI,
                results.toContentValues(),
                "originUri=?",
                new String[] { requestUri.toString() });
    }
}
