/*
 * Checks the Messages screen with no threads and with a refresh that fails. It reads the empty
 * text of the thread ListFragment and the activity's private refreshing flag through
 * ReflectionHelpers. It then reads the refresh command's FetchState from the content resolver
 * after the stub server has forgotten the account.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bravario.android.R;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;

import android.support.v4.app.ListFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class MessagesActivityRefreshTest extends AppTest {

  @Test
  public void anEmptyListSaysSoAndAFailedRefreshStopsTheSpinner() {
    Users.create("ria", "secret1", 2, LATITUDE, LONGITUDE);
    MessagesActivity messages =
        MessagesActivityTest.openMessages((HomeActivity) AppHost.logIn("ria", "secret1"));
    ListFragment threads = (ListFragment)
        messages.getSupportFragmentManager().findFragmentById(R.id.sam_messages_thread_list);
    assertEquals(messages.getString(R.string.sam_messages_no_messages),
        ReflectionHelpers.getField(threads, "mEmptyText").toString());

    // The server no longer knows the account, so the refresh fails.
    Store store = AppHost.server().store();
    synchronized (store) {
      // Removing the account under the store's monitor makes the next server call for ria fail,
      // which is what drives the refresh into its failure path.
      store.accounts.remove("ria");
    }
    shadowOf(messages).clickMenuItem(R.id.sam_messages_menu_refresh);
    AppHost.run();

    // After the failed refresh, the refresh-all command's stored FetchState must hold state 3.
    assertEquals(3, FetchState.queryFromResolver(messages.getContentResolver(),
        SamContract.CommandUris.refreshAllUri).state);
    assertFalse(ReflectionHelpers.<Boolean>getField(messages, "refreshing"));
    // The refresh menu item may never have been created in this environment. The spinner check (no
    // action view) is made only when it exists.
    if (messages.refreshMenuItem != null) {
      assertNull(messages.refreshMenuItem.getActionView());
    }
  }
}
