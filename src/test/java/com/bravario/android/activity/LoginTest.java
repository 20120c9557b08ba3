package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bravario.android.data.model.Session;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;

import org.junit.Test;

public class LoginTest extends AppTest {

  @Test
  public void logInWithNameAndPasswordOpensHome() {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    Users.create("anna_login", "secret1", 2, 45.0, -75.0);

    Activity top = AppHost.logIn("anna_login", "secret1");
    AppHost.screenshot("login-home");

    assertTrue(top instanceof HomeActivity);
    assertEquals("anna_login", Session.getInstance().getUsername());
    Store store = AppHost.server().store();
    synchronized (store) {
      Store.Account account = store.account("anna_login");
      // The login carried the device's location (Toronto).
      assertEquals(LATITUDE, account.lat, 0.01);
    }
  }
}
