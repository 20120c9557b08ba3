/*
 * Background task that first enqueues a request of type 51 for the like list. It then finds which
 * users named in the uri's "user" parameters have no full profile fetched within the last hour.
 * That set is passed to DataHub.startActiveQuery on the main thread, together with the provider's
 * result receiver.
 */
package com.bravario.android.data.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import com.bravario.android.data.asynctask.DataHub;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RecentUsersTask extends AsyncTask {
    final SQLiteDatabase database;
    final SamProvider provider;
    final Uri uri;

    RecentUsersTask(SamProvider provider, SQLiteDatabase database, Uri uri) {
        this.provider = provider;
        this.database = database;
        this.uri = uri;
    }

    @Override
    protected final void onPostExecute(Object result) {
        Set set = (Set) result;
        super.onPostExecute(set);
        DataHub.startActiveQuery(set, this.uri, this.provider.resultReceiver);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        QueryService.enqueue(this.provider.context, this.provider.buildServiceIntent(51, SamContract.ListAllLikeColumns.contentUri));

        // names of full profiles fetched within the last hour
        int oneHourAgoSeconds = (int) ((System.currentTimeMillis() / 1000) - 3600);
        // Rows marked isStub are excluded, so a user stored only as a stub still counts as
        // missing.
        Cursor rawQuery = this.database.rawQuery("SELECT LOWER(name) AS uname FROM profiles WHERE lastFetched >= " + oneHourAgoSeconds + " AND isStub = 0", null);

        HashSet recentNames;
        if (rawQuery.moveToFirst()) {
            int columnIndex = rawQuery.getColumnIndex("uname");
            recentNames = new HashSet(rawQuery.getCount());
            do {
                recentNames.add(rawQuery.getString(columnIndex));
            } while (rawQuery.moveToNext());
        } else {
            recentNames = new HashSet(0);
        }
        rawQuery.close();

        List<String> queryParameters = this.uri.getQueryParameters("user");
        // A set difference: duplicate user parameters collapse to one entry, and any name found
        // among the recent names is dropped.
        HashSet missingNames = new HashSet(queryParameters);
        missingNames.removeAll(recentNames);

        return missingNames;
    }
}
