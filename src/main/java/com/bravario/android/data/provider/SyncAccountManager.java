package com.bravario.android.data.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.bravario.android.R;
import com.bravario.android.data.model.Session;
import com.bravario.android.util.AppLog;

import java.util.concurrent.TimeUnit;

/**
 * This class takes care about 2 (two) steps of work with SAM feature:
 * <ol>
 * <li>
 * Creates pre-defined user account.
 * </li>
 * <li>
 * Make this account sync automatically.
 * </li>
 * </ol>
 */
public class SyncAccountManager {

    private final static String TAG = SyncAccountManager.class.getSimpleName();

    /**
     * Type of the account used for synchronization.
     */
    private static String accountType;

    /**
     * Content authority the account is synced with.
     */
    private static String authority;

    /**
     * Sync interval, in seconds.
     */
    public static final long SYNC_INTERVAL_SECONDS = TimeUnit.MINUTES.toSeconds(60L);

    private static Context appContext;

    /**
     * Only the first call takes effect, and later contexts are ignored. It must run before the
     * other methods, which read accountType and authority.
     */
    public static void init(Context context) {
        if (appContext == null) {
            appContext = context;
            accountType = appContext.getString(R.string.sync_account_type);
            authority = appContext.getString(R.string.sync_messages_authority);
        }
    }

    /**
     * Adds SAM account required for synchronization.
     */
    public static void addSyncAccount() {
        try {
            AccountManager accountManager =
                    AccountManager.get(appContext);
            Account account = createAccount();
            // Returns false when the account already exists, so syncable and automatic sync are
            // set only when it is first added.
            if (accountManager.addAccountExplicitly(account, null, null)) {
                ContentResolver.setIsSyncable(account, authority, 1);
                ContentResolver.setSyncAutomatically(account, authority, true);
            }
        } catch (SecurityException e) {
            AppLog.logError(TAG, "Not allowed to add an account!", e);
        }
    }

    public static Account createAccount() {
        // The name is fixed, so every call returns an equal Account and requestSync targets the
        // one added.
        return new Account(
                "SAMAccount",
                accountType);
    }

    /**
     * Requests synchronization if a user is logged in.
     */
    public static boolean requestSync() {
        // Returns false and requests nothing while no user is logged in.
        if (!Session.getInstance().isLoggedIn())
            return false;

        ContentResolver.requestSync(createAccount(), authority, Bundle.EMPTY);

        return true;
    }

}
