package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.bravario.android.data.provider.SamContract;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

  @Test
  public void loggedOutStartRunsTheSplashStepsAndOpensTheLoginScreen() {
    Activity top = AppHost.launchApp();

    assertTrue(top instanceof LoginActivity);
    // The metadata step stored the server's countries.
    try (Cursor countries = RuntimeEnvironment.getApplication().getContentResolver().query(
        SamContract.GeolocsColumns.geolocUri, null, null, null, null)) {
      assertEquals(6, countries.getCount());
    }
  }
}
