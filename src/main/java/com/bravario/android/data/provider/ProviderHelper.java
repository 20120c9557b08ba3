/*
 * Builds and reads the content URIs used to talk to the app's content provider. The static helpers
 * add a queryMode parameter, optional page and perPage parameters and extra path segments to a
 * base URI, and wrap simple insert, delete and count calls on a ContentResolver. The constructor
 * works the other way on the provider side: it parses those same query parameters from an incoming
 * URI into the mode, page and perPage fields. It falls back to defaults when a parameter is absent
 * or the mode is unknown.
 */
package com.bravario.android.data.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.bravario.android.util.Log;

public class ProviderHelper {

    private static final String TAG = "SAM" + ProviderHelper.class.getSimpleName();

    /**
     * Query parameter names written by createUri and createPagingUri and read back by the
     * constructor, so both sides must use the same keys.
     */
    public static final String QP_PAGE_NUMBER = "page";
    public static final String QP_PAGE_LIMIT = "perPage";
    public static final String QP_MODE = "queryMode";
    /**
     * Values for the queryMode parameter; the constructor accepts only these three and turns
     * anything else into MODE_NORMAL.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_FORCED_FETCH = 1;
    public static final int MODE_QUERY_ONLY = 2;

    /**
     * Upper bound on perPage: createPagingUri replaces larger requests with it, and the
     * constructor uses it when perPage is absent.
     */
    public static final int MAX_PER_PAGE = 200;

    protected final int page;
    protected final int perPage;
    protected final int mode;

    /**
     * Inserts a row whose target column holds who into the given list URI.
     */
    public static void addToList(final Context ctx, final Uri whichList, final String who) {
        final ContentValues cv = new ContentValues();
        cv.put("target", who);
        ctx.getContentResolver().insert(whichList, cv);
    }

    public static Uri createUri(final Uri baseUri, final int queryMode,
                                final String... additionalSegments) {
        final Uri.Builder uri = baseUri.buildUpon()
                .appendQueryParameter(ProviderHelper.QP_MODE, Integer.toString(queryMode));
        if (additionalSegments != null) {
            for (String segment : additionalSegments) {
                if (segment != null) {
                    uri.appendPath(segment);
                } else {
                    Log.w(TAG, "Received null segment");
                }
            }
        }
        return uri.build();
    }

    public static Uri createPagingUri(final Uri baseUri, final int queryMode, final int pageNum,
                               int perPage, final String... additionalSegments) {
        // Negative page numbers are rejected; page zero is allowed.
        if (pageNum < 0) {
            throw new IllegalArgumentException("Page number below zero: " + pageNum);
        }
        // Out-of-range sizes are replaced, not rejected: perPage 500 or -1 becomes 200, while 0
        // and 50 pass through unchanged.
        if (perPage < 0 || perPage > MAX_PER_PAGE) {
            perPage = MAX_PER_PAGE;
        }
        Uri modifiedUri = baseUri.buildUpon()
                .appendQueryParameter(ProviderHelper.QP_PAGE_NUMBER, Integer.toString(pageNum))
                .appendQueryParameter(ProviderHelper.QP_PAGE_LIMIT, Integer.toString(perPage))
                .build();
        // Paging parameters go on first, then createUri adds queryMode and the path segments,
        // giving for example base/segment?page=2&perPage=50&queryMode=0.
        return createUri(modifiedUri, queryMode, additionalSegments);
    }

    /**
     * username must be non-null since equals is called on it. A user's own profile gets one path
     * segment, another user's profile gets username then profileName, and allowFetch false
     * switches the mode to MODE_QUERY_ONLY.
     */
    public static Uri createProfileUri(final String username, final String profileName,
                                       final boolean allowFetch, final boolean isProfileView,
                                       final boolean allowStub) {
        final Uri.Builder builder;
        if (username.equals(profileName)) {
            builder = createUri(SamContent.ProfileDao.CONTENT_URI,
                    allowFetch ? ProviderHelper.MODE_NORMAL : ProviderHelper.MODE_QUERY_ONLY,
                    username).buildUpon();
        } else {
            builder = createUri(SamContent.ProfileDao.CONTENT_URI,
                    allowFetch ? ProviderHelper.MODE_NORMAL : ProviderHelper.MODE_QUERY_ONLY,
                    username, profileName).buildUpon();
        }
        // allowStub is only ever written as 1; when false the parameter is left off rather than
        // set to 0.
        if (allowStub) {
            builder.appendQueryParameter("allowStub", "1");
        }

        // allowMessages is always present: 1 for a profile view and 0 otherwise.
        return builder.appendQueryParameter("allowMessages",
                isProfileView ? "1" : "0").build();
    }

    /**
     * Reads the count from the first column of the first row returned for
     * SamProvider.COUNT_PROJECTION; the finally block closes the cursor even if reading fails.
     */
    public static long getTotal(final ContentResolver cr, final Uri contentUri) {
        final Cursor totalCursor = cr.query(contentUri, SamProvider.COUNT_PROJECTION, null, null, null);
        try {
            totalCursor.moveToFirst();
            final long totalResults = totalCursor.getLong(0); // 0 is where TOTAL_ONLY puts it
            return totalResults;
        } finally {
            totalCursor.close();
        }
    }

    /**
     * Appends who as the last path segment and also passes it as the argument of an idCol=?
     * selection.
     */
    public static void removeFromList(final Context ctx, final Uri whichList,
                                       final String idCol, final String who) {
        final ContentValues cv = new ContentValues();
        cv.put("target", who);
        final Uri deleteUri = whichList.buildUpon().appendPath(who).build();
        ctx.getContentResolver().delete(deleteUri, idCol + "=?", new String[] { who });
    }

    /**
     * Parses mode, page and perPage from a URI built by the static helpers above.
     */
    public ProviderHelper(final Uri queryUri) {
        final String newModeString = queryUri.getQueryParameter(ProviderHelper.QP_MODE);
        if (!TextUtils.isEmpty(newModeString)) {
            int newMode = 0;
            try {
                newMode = Integer.parseInt(newModeString);
                // Unknown numbers reach the default branch, where newMode is reset to MODE_NORMAL
                // before the throw, so the catch below only logs and the field still ends up
                // MODE_NORMAL.
                switch (newMode) {
                    case ProviderHelper.MODE_NORMAL:
                    case ProviderHelper.MODE_FORCED_FETCH:
                    case ProviderHelper.MODE_QUERY_ONLY:
                        break; // Good
                    default:
                        newMode = MODE_NORMAL;
                        throw new IllegalArgumentException("Invalid mode " + newMode);
                }
            } catch (NumberFormatException e) {
                // A non-numeric mode leaves newMode at 0, which is MODE_NORMAL; this handler
                // catches NumberFormatException before the broader IllegalArgumentException
                // handler can.
                Log.e(TAG, "Invalid mode " + newModeString, e);
                // Reporting is best effort: an IllegalStateException from the tracker is swallowed
                // so a bad mode does not stop construction.
                try {
                    EasyTracker.getTracker().sendException(
                            Thread.currentThread().getName(), e, false);
                } catch (IllegalStateException ise) { }
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, "Invalid mode " + newModeString, iae);
                try {
                    EasyTracker.getTracker().sendException(
                            Thread.currentThread().getName(), iae, false);
                } catch (IllegalStateException ise) { }
            }
            mode = newMode;
        } else {
            mode = MODE_NORMAL;
        }

        final String page = queryUri.getQueryParameter(ProviderHelper.QP_PAGE_NUMBER);
        final String perPage = queryUri.getQueryParameter(ProviderHelper.QP_PAGE_LIMIT);

        if (!TextUtils.isEmpty(page)) {
            this.page = Integer.parseInt(page);
        } else {
            // page -1 marks a URI that carries no page parameter.
            this.page = -1;
        }

        if (!TextUtils.isEmpty(perPage)) {
            this.perPage = Integer.parseInt(perPage);
        } else {
            // Without a perPage parameter the size defaults to MAX_PER_PAGE, which is 200.
            this.perPage = MAX_PER_PAGE;
        }
    }

}
