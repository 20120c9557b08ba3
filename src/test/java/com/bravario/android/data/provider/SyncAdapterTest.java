/*
 * Checks that logging in adds one sync account, turns on automatic sync for the messages authority
 * and requests a sync. It then acts as the system's sync manager by binding the app's sync service
 * and calling startSync, and finally counts the stored message threads.
 */
package com.bravario.android.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;

import com.bravario.android.R;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

public class SyncAdapterTest extends AppTest {

  /**
   * Mode 2 reads the stored threads without fetching, so the count shows only what a sync has
   * already written.
   */
  private static int threads(Context app) {
    try (Cursor c = app.getContentResolver().query(
        ProviderQuery.buildModeUri(SamContract.MessagesThreadedColumns.contentUri, 2), null, null, null, null)) {
      return c.getCount();
    }
  }

  @Test
  public void theSyncAccountIsAddedAndASyncRunFetchesTheThreads() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Users.create("sue", "secret1", 2, LATITUDE, LONGITUDE);
    Users.create("sid", "secret2", 1, LATITUDE, LONGITUDE);
    Users.call("POST", "message/send/sid/sue", "{\"body\":\"Hey Sue\"}", "sid:secret2");
    AppHost.logIn("sue", "secret1");

    String authority = app.getString(R.string.sync_messages_authority);
    Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.sync_account_type));
    assertEquals(1, accounts.length);
    assertTrue(ContentResolver.getSyncAutomatically(accounts[0], authority));
    assertTrue(ShadowContentResolver.getStatus(accounts[0], authority).syncRequests > 0);
    // Robolectric records the sync request but does not run it, so nothing is stored yet.
    assertEquals(0, threads(app));

    // Android's sync manager (the system) runs the requested sync through the sync adapter
    // service the manifest declares.
    MessageListSyncService service = Robolectric.buildService(MessageListSyncService.class).create().get();
    ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
        service.onBind(new Intent("android.content.SyncAdapter")));
    // startSync is called as the system's uid, as the sync manager's call would be; the reset
    // stops later binder calls from carrying that uid.
    ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    adapter.startSync(null, authority, accounts[0], new Bundle());
    ShadowBinder.reset();
    // The adapter syncs on a thread of its own, and run waits until that thread and any work it
    // queued are done.
    AppHost.run();

    assertEquals(1, threads(app));
  }
}
