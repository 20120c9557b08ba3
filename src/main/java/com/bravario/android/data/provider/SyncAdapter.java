/*
 * Sync adapter that turns each sync run into a query on SamContract.CommandUris.refreshAllUri, so
 * the refresh work happens wherever that URI is handled. Nothing is done unless a resolver exists
 * and the session is logged in.
 */
package com.bravario.android.data.provider;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.bravario.android.data.model.Session;
import com.bravario.android.util.AppLog;

public final class SyncAdapter extends AbstractThreadedSyncAdapter {
    private ContentResolver resolver;

    public SyncAdapter(Context context) {
        // true asks the framework to initialize the adapter automatically for accounts that have
        // not yet been set up.
        super(context, true);
        this.resolver = context.getContentResolver();
    }

    @Override
    public final void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        if (this.resolver != null && Session.getInstance().isLoggedIn()) {
            AppLog.logInfo("MessageListSyncAdapter", "Sync-induced message load request");

            // The query only serves as a trigger; its returned cursor is not read.
            this.resolver.query(SamContract.CommandUris.refreshAllUri, null, null, null, null);
        }
    }
}
