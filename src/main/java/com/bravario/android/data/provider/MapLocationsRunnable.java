/*
 * Stores one page of a map-locations response. It reads the totals, the next-page token and the
 * gpsAnonymous value. When the request path is not the map URI path, it inserts stub profiles for
 * users with no stored profile. It then inserts each location into maplocs and records paging data
 * in FetchState under SamContract.MapLocsColumns.contentUri. The callback runs at the end,
 * including the early exits for zero users and for an unreadable response.
 */
package com.bravario.android.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bravario.android.data.model.MapLocation;
import com.bravario.android.data.model.Profile;
import com.bravario.android.profile.ProfileStore;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.ServiceMessageParser;

import java.util.HashMap;
import java.util.Map;

final class MapLocationsRunnable implements Runnable {
    final Runnable callback;
    final SamProvider provider;
    final ServiceMessageParser resp;
    final Uri uri;

    MapLocationsRunnable(SamProvider provider, Uri uri, ServiceMessageParser serviceMessageParser, Runnable runnable) {
        this.provider = provider;
        this.uri = uri;
        this.resp = serviceMessageParser;
        this.callback = runnable;
    }

    @Override
    public final void run() {
        int totalVisited;
        SQLiteDatabase writableDatabase = this.provider.databaseHelper.getWritableDatabase();
        ProviderQuery providerQuery = new ProviderQuery(this.uri);
        String nextPage = "";
        com.google.gson.Gson gson = new com.google.gson.Gson();
        int totalUsers;
        String gpsAnonymous;
        MapLocation[] mapLocationArr;
        // Only a first request (no page, or page 0, and no getExtra flag) clears maplocs, so that
        // later pages append to the rows already there.
        if (providerQuery.page <= 0 && providerQuery.extraData == 0) {
            writableDatabase.delete("maplocs", null, null);
        }
        try {
            // Gson gives null for an absent field, so intValue throws a NullPointerException here,
            // and the catch below treats the response as unreadable.
            totalUsers = gson.fromJson(this.resp.getJsonString("TotalUsers"), Integer.class).intValue();
            totalVisited = gson.fromJson(this.resp.getJsonString("TotalVisitedUserTillNow"), Integer.class).intValue();
            gpsAnonymous = gson.fromJson(this.resp.getJsonString("gpsAnonymous"), String.class);

            try {
                String nextPageLink = gson.fromJson(this.resp.getJsonString("NextPage"), String.class);
                if (!(nextPageLink == null || nextPageLink.equals(""))) {
                    // The token is the text after the second '='. For example, "x?a=1&page=7"
                    // splits into ["x?a", "1&page", "7"], which gives "7".
                    nextPage = nextPageLink.split("=")[2];
                }
            } catch (NullPointerException unused) {
                AppLog.logError("SAMProvider", "NextPage is null.", null);
            }

            // With zero users the method stops before any location is inserted, even if maplocs
            // was already cleared above for a first page.
            if (totalUsers <= 0) {
                AppLog.logDebug("SAMProvider", "Zero map locations to insert.", null);
                this.callback.run();
                return;
            }

            String jsonString = this.resp.getJsonString("UserLocations");

            mapLocationArr = gson.fromJson(jsonString, MapLocation[].class);

            if (!SamContract.MapLocsColumns.mapUri.getPath().equals(this.uri.getPath())) {
                Profile[] profilesFromJson = ProfileStore.profilesFromJson(jsonString);

                // Stub inserts are grouped in their own transaction, which is committed before the
                // location inserts begin.
                writableDatabase.beginTransaction();

                int stubCount = 0;

                for(Profile profile : profilesFromJson) {
                    // A stub of type 3 is inserted only for named users with no locally stored
                    // profile. stubCount counts the inserts that succeeded.
                    if (profile.getUsername() != null && ProfileStore.loadProfile(this.provider.context, profile.getUsername(), false, true) == null && writableDatabase.insert("profiles", null, ProfileStore.toContentValuesOfType(profile, 3)) > -1) {
                        stubCount++;
                    }
                }

                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();
                AppLog.logDebug("SAMProvider", "Inserted " + stubCount + " stub profiles", null);
            }
        } catch (NullPointerException e) {
            AppLog.logError("SAMProvider", "Map locations / result unreadable.", e);
            if (writableDatabase.inTransaction()) {
                writableDatabase.endTransaction();
            }
            this.callback.run();
            return;
        }
        for (MapLocation mapLocation : mapLocationArr) {
            // Coordinates of exactly (0, 0) force the distance to 0. Any other nonzero distance is
            // divided by 1000, so 2500 becomes 2.5.
            if (mapLocation.getLatitude() == 0.0d && mapLocation.getLongitude() == 0.0d) {
                mapLocation.setDistance(0.0d);
            } else if (mapLocation.getDistance() != 0.0d) {
                mapLocation.setDistance(mapLocation.getDistance() / 1000.0d);
            }
        }
        // All location rows share one transaction. yieldIfContendedSafely lets other threads use
        // the database between rows when they are waiting.
        writableDatabase.beginTransaction();

        int count = 0;

        for(MapLocation mapLocation : mapLocationArr) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("lat", Double.valueOf(mapLocation.getLatitude()));
            contentValues.put("lon", Double.valueOf(mapLocation.getLongitude()));
            contentValues.put("username", mapLocation.getUsername());
            contentValues.put("distance", Double.valueOf(mapLocation.getDistance()));
            contentValues.put("updated", mapLocation.getLastUpdated());
            if (writableDatabase.insert("maplocs", null, contentValues) > -1) {
                count++;
            }
            writableDatabase.yieldIfContendedSafely();
        }

        // The stored total is never below the number of rows actually inserted, for example
        // reported 8 but 10 inserted gives 10.
        if (count > totalUsers) {
            totalUsers = count;
        }

        writableDatabase.yieldIfContendedSafely();

        // There are three outcomes. With a next-page token, the token is merged under "pageSize"
        // along with the visited count and gpsAnonymous if set. With no token and no gpsAnonymous,
        // state 2 is written with empty extra data. Otherwise only gpsAnonymous is merged.
        if (nextPage != null && !nextPage.equals("")) {
            Map<String, String> extraData = new HashMap<>();
            extraData.put("pageSize", nextPage);
            extraData.put("totalVisitedUserTillNow", String.valueOf(totalVisited));
            if (!(gpsAnonymous == null || gpsAnonymous.equals(""))) {
                extraData.put("gpsAnonymous", gpsAnonymous);
            }
            FetchState.saveExtraData(this.provider, SamContract.MapLocsColumns.contentUri, totalUsers, totalVisited, extraData);
        } else if (gpsAnonymous == null || gpsAnonymous.equals("")) {
            Uri contentUri = SamContract.MapLocsColumns.contentUri;
            if (contentUri != null) {
                Uri normalizedUri = FetchState.normalizeUri(contentUri);
                FetchState.update(this.provider, new FetchState(normalizedUri, -1L, null, 2, totalUsers, totalVisited, null, System.currentTimeMillis() / 1000L, null), normalizedUri);
            }
        } else {
            Map<String, String> extraData = new HashMap<>();
            extraData.put("gpsAnonymous", gpsAnonymous);
            FetchState.saveExtraData(this.provider, SamContract.MapLocsColumns.contentUri, totalUsers, totalVisited, extraData);
        }

        // The transaction is marked successful only after the FetchState write, so both the
        // location rows and the paging record are in place before commit.
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();

        AppLog.logDebug("SAMProvider", "Inserted " + count + " map locations", null);
        
        this.callback.run();
    }
}
