/*
 * Holds one process-wide login state. It is built lazily from the first matching row of the login
 * content provider, and login, logout or reload replace it wholesale under a shared lock. init
 * must run first, because the provider query, the profile lookup and the premium write all use the
 * stored Context. Each instance is filled once by loadFromCursor, and only premiumUntil changes
 * afterwards, through setPremiumUntil, which writes it back and broadcasts the new premium flag.
 * DataHub is notified when a session starts and when logout clears preferences.
 */
package com.bravario.android.data.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravario.android.data.asynctask.BatchTask;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.profile.ProfileStore;
import com.bravario.android.util.AppLog;

import java.util.Date;

public class Session {

    private static final String TAG = "SAM" + Session.class.getSimpleName();

    // lock for accessing instance singleton object
    private static final Object instanceLock = new Object();

    /**
     * Lazily created shared session; every method here reads or replaces it only while holding
     * instanceLock.
     */
    private static Session instance = null;
    /**
     * Set by init; getLoginData and updatePremiumInDB use it directly, while userIsFemale_SLOW
     * returns false when it is still null.
     */
    private static Context ctx;

    protected boolean isFacebook = false;
    protected boolean isLoggedIn = false;
    /**
     * Null when the user is not premium or the stored expiry had already passed when it was
     * loaded.
     */
    protected Date premiumUntil = null;
    protected String facebookId = null;

    protected String username;

    private Session () {
    }

    public static void init(Context aContext) {

        ctx = aContext;
    }

    /**
     * Creates the session on the first call and notifies DataHub only after the lock is released.
     */
    public static Session getInstance() {

        boolean isNew = false;
        Session curSession;

        synchronized (instanceLock) {
            if (instance == null) {
                isNew = true;
                instance = getLoginData();
            }
            curSession = instance;
        }

        // Only the thread that found instance null sets isNew, so concurrent callers do not notify
        // twice, and a logged-out session never triggers the notification.
        if (isNew && curSession.isLoggedIn) {

            DataHub.onSessionStarted(curSession);
        }

        return curSession;
    }

    /*
     * load data from loginTable to session object using cursor
     */

    static Session getLoginData() {

        // if there is no record, the cursor is empty and a logged-out session is returned
        Session res = new Session();
        // Only rows matching the selection are read, and only the first is used; a null or empty
        // cursor leaves res with its logged-out defaults.
        Cursor c = ctx
            .getContentResolver()
            .query(SamContract.LoginColumns.contentUri, SamContract.LoginColumns.projection, "status= '' AND result< 300", null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                loadFromCursor(res, c);
            }

            c.close();
        }

        return res;
    }

    /**
     * Reads the cursor's current row, so the caller must have positioned it. An empty username
     * gives a logged-out session, and an empty fbid a non-Facebook one. The expiry column is read
     * as epoch milliseconds: a value 1,000 ms before now gives null, and one a day ahead gives
     * that Date.
     */
    static void loadFromCursor(Session s, Cursor c) {

        s.username = c.getString(c.getColumnIndex("username"));
        s.isLoggedIn = !TextUtils.isEmpty(s.username);
        s.facebookId = c.getString(c.getColumnIndex("fbid"));
        s.isFacebook = !TextUtils.isEmpty(s.facebookId);
        long premiumUntil = c.getLong(c.getColumnIndex("isPremium"));
        if (premiumUntil < System.currentTimeMillis()) {
            s.premiumUntil = null;
        } else {
            s.premiumUntil = new Date(premiumUntil);
        }
    }

    /**
     * Uses the caller's cursor at its current position and leaves closing it to the caller. It
     * notifies DataHub even when the username is empty.
     */
    public static Session login(Cursor loginCursor) {

        Session res = new Session();
        loadFromCursor(res, loginCursor);

        synchronized (instanceLock) {

            instance = res;
        }

        DataHub.onSessionStarted(res);
        return res;
    }

    /**
     * Installs a default session (not logged in, not premium) and clears preferences; the login
     * table itself is not touched here.
     */
    public static Session logout() {

        Session res = new Session();

        synchronized (instanceLock) {

            instance = res;
        }

        DataHub.clearPreferences();

        return res;
    }

    /**
     * Re-reads from the provider while holding the lock; unlike getInstance, it never calls
     * DataHub.onSessionStarted.
     */
    public static Session reload() {

        synchronized (instanceLock) {

            instance = getLoginData();
            return instance;
        }
    }

    public boolean isFacebook() {

        return this.isFacebook;
    }

    public boolean isLoggedIn() {

        return this.isLoggedIn;
    }

    public boolean isPremium() {

        // Rechecks against the current time, so a session loaded as premium stops reporting it
        // once the date passes, without a reload.
        return premiumUntil != null && premiumUntil.after(new Date());
    }

    public String getFacebookId() {

        return facebookId;
    }


    public String getUsername() {

        return username;
    }

    public boolean userIsFemale() {

        // Skips the profile lookup entirely for logged-out sessions.
        if (!isLoggedIn) {

            return false;
        }

        return userIsFemale_SLOW();
    }

    /**
     * loads the user's profile to check the gender
     *
     * @return a boolean object
     */
    private boolean userIsFemale_SLOW() {

        if (ctx == null) {
            return false;
        }

        // A missing profile, or an exception from getGender, makes the result false.
        Profile profile = ProfileStore.loadProfile(ctx, this.username, true, false);

        if (profile == null) {
            return false;
        }

        if (profile != null) {
            try {
                // gender 2 is female
                if (profile.getGender() == 2) {
                    return true;
                }
            } catch (Exception e) {
                AppLog.logVerbose("session.java", "some how NullPointerException: model.Profile.getGender() occure ");
                e.printStackTrace();
            }

            return false;

        } else {
            return false;
        }
    }

    public void setPremiumUntil(Date newPremiumUntil) {

        // Only warns; a null or past date is still stored, and isPremium then reports false.
        if (newPremiumUntil == null || newPremiumUntil.before(new Date())) {
            AppLog.logWarning(TAG, "premiumUntil date is null or before now! " + newPremiumUntil, null);
        }

        premiumUntil = newPremiumUntil;
        updatePremiumInDB();
        // Example: a date one hour ahead broadcasts extra "premium" = 1, while null broadcasts 0.
        DataHub.broadcastIntExtra("com.bravario.PREMIUM_CHANGED", "premium", isPremium() ? 1 : 0);
    }

    protected void updatePremiumInDB() {

        // Writes the current premiumUntil, possibly null, into the login table as one batch
        // operation built by SamContract.
        new BatchTask(ctx)
                .execute(new BatchTask.BatchOperation(SamContract.LoginColumns.contentUri, SamContract.LoginColumns.buildPremiumValues(premiumUntil)));
    }
}
