/*
 * Robolectric tests of the home screen's menu. Each test creates a member, logs in through
 * AppHost, taps a menu row with ListScreens.openFromHome, and checks which screen ends on top. The
 * logout test also changes the stub server's Store before acting and reads it afterwards, holding
 * the store's monitor both times.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bravario.android.R;
import com.bravario.android.data.model.Session;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

  @Test
  public void menuRowOpensItsScreen() {
    Users.create("gina_home", "secret1", 2, LATITUDE, LONGITUDE);
    HomeActivity home = (HomeActivity) AppHost.logIn("gina_home", "secret1");

    Activity top = ListScreens.openFromHome(home, R.string.sam_block_list_title);
    AppHost.screenshot("home-block-list");

    assertTrue(top instanceof BlockListActivity);
  }

  @Test
  public void logOutTellsTheServerAndReturnsToLogin() {
    Users.create("hank_home", "secret1", 1, LATITUDE, LONGITUDE);
    HomeActivity home = (HomeActivity) AppHost.logIn("hank_home", "secret1");
    Store store = AppHost.server().store();
    // The token is set under the store's monitor so the write does not interleave with other code
    // that locks the same store. It must be non-null here, otherwise the null check at the end
    // could not show that logout cleared it.
    synchronized (store) {
      store.account("hank_home").fcmToken = "device-1";
    }

    ListScreens.openFromHome(home, R.string.home_menu_logout);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Activity top = AppHost.run();
    AppHost.screenshot("home-logged-out");

    assertTrue(top instanceof LoginActivity);
    assertFalse(Session.getInstance().isLoggedIn());
    synchronized (store) {
      // The server's logout forgets the device's push token.
      assertNull(store.account("hank_home").fcmToken);
    }
  }
}
