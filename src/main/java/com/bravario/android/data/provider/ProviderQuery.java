/*
 * Encodes and decodes the query parameters carried by the provider's URIs. The static builders
 * append queryMode, dbLimit, dbOffset, page and perPage, plus path segments. The constructor reads
 * these back and uses defaults when one is absent: mode 0, limit and offset -1, page -1, perPage
 * 200, and 0 for the visited count and the getExtra flag. describeRange turns offset and limit
 * into an "offset, limit" string. insertTarget and deleteTarget send one target value through the
 * resolver.
 */
package com.bravario.android.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.bravario.android.util.AppLog;

public class ProviderQuery {
    private static final String logTag = ("SAM" + ProviderQuery.class.getSimpleName());
    protected final long dbLimit;
    protected final long dbOffset;
    /**
     * Read from the getExtra parameter. MapLocationsRunnable skips clearing maplocs when this is
     * nonzero.
     */
    protected final int extraData;
    protected final int mode;
    protected final int page;
    protected final int perPage;
    protected final int totalVisitedUserTillNow;

    public static void insertTarget(Context context, Uri uri, String target) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("target", target);
        context.getContentResolver().insert(uri, contentValues);
    }

    public static Uri buildModeUri(Uri uri, int mode, String... segments) {
        Uri.Builder appendQueryParameter = uri.buildUpon().appendQueryParameter("queryMode", Integer.toString(mode));
        if (segments != null) {
            for (String segment : segments) {
                if (segment != null) {
                    appendQueryParameter.appendPath(segment);
                } else {
                    AppLog.logWarning(logTag, "Received null segment", null);
                }
            }
        }
        return appendQueryParameter.build();
    }

    /**
     * A negative page throws. A perPage below 0 or above 200 becomes 200, so 500 and -1 both give
     * 200. The paging parameters are added before queryMode and the segments.
     */
    public static Uri buildPagedUri(Uri uri, int mode, long offset, long limit, int page, int perPage, String... segments) {
        if (page < 0) {
            throw new IllegalArgumentException("Page number below zero: " + String.valueOf(page));
        }
        if (perPage < 0 || perPage > 200) {
            perPage = 200;
        }
        return buildModeUri(uri.buildUpon().appendQueryParameter("dbLimit", Long.toString(limit)).appendQueryParameter("dbOffset", Long.toString(offset)).appendQueryParameter("page", Integer.toString(page)).appendQueryParameter("perPage", Integer.toString(perPage)).build(), mode, segments);
    }

    public static Uri buildMessagesUri(String name, String otherName, boolean defaultMode, boolean allowMessages, boolean allowStub) {
        // defaultMode selects mode 0, otherwise mode 2.
        return buildMessagesUriForMode(name, otherName, defaultMode ? 0 : 2, allowMessages, allowStub);
    }

    /**
     * A null name gives null. Equal names give a single path segment, different names give two.
     * allowStub is added only when true, while allowMessages is always present as "1" or "0".
     */
    public static Uri buildMessagesUriForMode(String name, String otherName, int mode, boolean allowMessages, boolean allowStub) {
        Uri.Builder builder;
        if (name == null) {
            return null;
        }
        if (name.equals(otherName)) {
            builder = buildModeUri(SamContract.ProfilesColumns.contentUri, mode, name).buildUpon();
        } else {
            builder = buildModeUri(SamContract.ProfilesColumns.contentUri, mode, name, otherName).buildUpon();
        }
        if (allowStub) {
            builder.appendQueryParameter("allowStub", "1");
        }
        builder.appendQueryParameter("allowMessages", allowMessages ? "1" : "0");
        return builder.build();
    }

    public static void deleteTarget(Context context, Uri uri, String column, String target) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("target", target);
        // The target is appended as a path segment and is also the value compared against column
        // in the selection.
        context.getContentResolver().delete(uri.buildUpon().appendPath(target).build(), column + "=?", new String[]{target});
    }

    /**
     * A missing, non-numeric or out-of-range queryMode ends up as mode 0; a non-numeric value is
     * covered because NumberFormatException is an IllegalArgumentException. The other numeric
     * parameters are parsed without a catch, so a non-numeric value there throws.
     */
    public ProviderQuery(Uri uri) {
        int parsedMode;

        String modeParam = uri.getQueryParameter("queryMode");

        if (!TextUtils.isEmpty(modeParam)) {
            try {
                parsedMode = Integer.parseInt(modeParam);
                switch (parsedMode) {
                    case 0:
                    case 1:
                    case 2:
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid mode 0");
                }
            } catch (IllegalArgumentException e) {
                AppLog.logError(logTag, "Invalid mode " + modeParam, e);
                parsedMode = 0;
            }
            this.mode = parsedMode;
        } else {
            this.mode = 0;
        }
        String limitParam = uri.getQueryParameter("dbLimit");
        String offsetParam = uri.getQueryParameter("dbOffset");

        if (!TextUtils.isEmpty(limitParam)) {
            this.dbLimit = Long.parseLong(limitParam);
        } else {
            this.dbLimit = -1;
        }

        if (!TextUtils.isEmpty(offsetParam)) {
            this.dbOffset = Long.parseLong(offsetParam);
        } else {
            this.dbOffset = -1;
        }

        String pageParam = uri.getQueryParameter("page");
        String perPageParam = uri.getQueryParameter("perPage");

        if (!TextUtils.isEmpty(pageParam)) {
            this.page = Integer.parseInt(pageParam);
        } else {
            this.page = -1;
        }

        if (!TextUtils.isEmpty(perPageParam)) {
            this.perPage = Integer.parseInt(perPageParam);
        } else {
            this.perPage = 200;
        }

        String visitedKey = "totalVisitedUserTillNow";
        String visitedParam = uri.getQueryParameter(visitedKey);
        String extraParam = uri.getQueryParameter("getExtra");

        if (!TextUtils.isEmpty(visitedParam)) {
            this.totalVisitedUserTillNow = Integer.parseInt(visitedParam);
        } else {
            this.totalVisitedUserTillNow = 0;
        }

        if (!TextUtils.isEmpty(extraParam)) {
            this.extraData = Integer.parseInt(extraParam);
        } else {
            this.extraData = 0;
        }
    }

    /**
     * Returns null only when both offset and limit are -1. For example, offset 40 and limit 20
     * give "40, 20", and if only one of them is set the other appears as -1.
     */
    public final String describeRange() {
        if (this.dbOffset == -1 && this.dbLimit == -1) {
            return null;
        }
        return this.dbOffset + ", " + this.dbLimit;
    }
}
