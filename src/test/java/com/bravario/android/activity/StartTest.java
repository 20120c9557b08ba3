/*
 * Checks the app's cold start. A logged-out launch must end on LoginActivity, with nearby users on
 * its map and the countries stored. A logged-in launch must end on HomeActivity, with the profile
 * stored, premium off and the push token on the server. The third test makes the nearby-people
 * request five times and checks that each result is stored.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.bravario.android.R;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.PreLoginDashboardOnlyMAPFragment;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.android.profile.MapLocationConverter;
import com.bravario.android.profile.ProfileStore;
import com.bravario.android.util.FCMUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

public class StartTest extends AppTest {

  @Test
  public void loggedOutStartRunsTheSplashStepsAndOpensTheLoginScreenWithThePeopleAround() {
    // Both users are 0.01 degrees from the device's position, north and east, so the request for
    // people nearby returns them.
    Users.create("startann", "secret1", 2, LATITUDE + 0.01, LONGITUDE);
    Users.create("startbea", "secret1", 2, LATITUDE, LONGITUDE + 0.01);
    // launchApp resets the host and moves the looper clock up to 15 seconds, which is past the
    // splash screen's wait.
    Activity top = AppHost.launchApp();

    assertTrue(top instanceof LoginActivity);
    // The splash fetched the people around the device; the login screen's map shows them, and
    // the next start waits less.
    Fragment map = ((LoginActivity) top).getSupportFragmentManager().findFragmentById(R.id.sam_login_map_only);
    // Markers are compared at three decimals: 43.6632 formats as "43.663" and -79.3732 as
    // "-79.373". Because containsAll is used, the map may show other users too.
    assertTrue(SamActivityTest.markers(PreLoginDashboardOnlyMAPFragment.class, map).containsAll(Set.of(
        String.format("%.3f,%.3f", LATITUDE + 0.01, LONGITUDE), String.format("%.3f,%.3f", LATITUDE, LONGITUDE + 0.01))));
    assertTrue(PreferenceManager.getDefaultSharedPreferences(top).getBoolean("PreLoginLocationFound", false));
    // The metadata step stored the server's countries.
    try (Cursor countries = RuntimeEnvironment.getApplication().getContentResolver().query(
        SamContract.GeolocsColumns.geolocUri, null, null, null, null)) {
      assertEquals(6, countries.getCount());
    }
  }

  @Test
  public void loggedInStartRunsTheSplashStepsForTheUserAndOpensHome() {
    Users.create("startsam", "secret1", 1, LATITUDE, LONGITUDE);
    AppHost.logIn("startsam", "secret1");

    // launchApp calls AppHost.reset again, which clears the Session and the activity stack as a
    // new process would. Reaching home therefore depends on what the login stored.
    Activity top = AppHost.launchApp();

    assertTrue(String.valueOf(top), top instanceof HomeActivity);
    Application app = RuntimeEnvironment.getApplication();
    // The user's own profile was fetched and stored, the premium check ended unpaid, and the
    // device's push token reached the server.
    assertEquals("startsam", ProfileStore.loadProfile(app, "startsam", false, false).getUsername());
    assertFalse(Session.getInstance().isPremium());
    // The server answers on its own threads, so the account is read while holding the store's
    // lock.
    synchronized (AppHost.server().store()) {
      assertEquals(FCMUtil.getStoredRegistrationId(app), AppHost.server().store().account("startsam").fcmToken);
    }
  }

  @Test
  public void eachStartsRequestForThePeopleAroundIsStoredWhenItsWorkerThreadServedAnEarlierOne() {
    // The splash's request, once per start: the tasks' four pool threads serve one each, and the
    // fifth request goes to a thread that served one before.
    for (int start = 1; start <= 5; start++) {
      // Each pass uses its own latitude, for example 43.6542 for start 1 and 43.6582 for start 5,
      // so no earlier pass can have stored the pin this pass looks for.
      double latitude = LATITUDE + 0.001 * start;
      Users.create("startnew" + start, "secret1", 2, latitude, LONGITUDE);
      DataHub.fetchList(null, MapLocationConverter.mapPinsLoader,
          new SamContract.MapLocsColumns.MapLocsExtras(LATITUDE, LONGITUDE));
      AppHost.run();

      Set<String> pins = new HashSet<>();
      // Mode 2 reads only what is already stored and sends no request, so the pin must have been
      // written by the load above.
      try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
          ProviderQuery.buildModeUri(SamContract.MapLocsColumns.contentUri, 2),
          SamContract.MapLocsColumns.projection, null, null, null)) {
        while (rows.moveToNext()) {
          pins.add(String.format("%.3f,%.3f", rows.getDouble(1), rows.getDouble(2)));
        }
      }
      assertTrue("start " + start, pins.contains(String.format("%.3f,%.3f", latitude, LONGITUDE)));
    }
  }
}
