/*
 * Checks the app's background work: after login and half an hour of main-looper time, both
 * scheduled alarms are fired by hand, the device location is changed, and the server account must
 * then hold the new coordinates and a non-zero lastOnline.
 */
package com.bravario.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bravario.android.activity.HomeActivity;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class BackgroundTest extends AppTest {

  @Test
  public void alarmsSendTheLocationAndTheHeartbeat() throws PendingIntent.CanceledException {
    // The device's alarm manager delivers the alarms below, with their count, as Android does.
    ShadowAlarmManager.setAutoSchedule(false);
    Users.create("bea_background", "secret1", 2, LATITUDE, LONGITUDE);
    assertTrue(AppHost.logIn("bea_background", "secret1") instanceof HomeActivity);
    Store store = AppHost.server().store();
    // lastOnline is zeroed under the store's lock, so the final check above 0 can only pass if a
    // request after this point set it again.
    synchronized (store) {
      store.account("bea_background").lastOnline = 0;
    }

    // Half an hour later, one GPS update interval: the alarms are due and the phone is elsewhere.
    ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
    Application app = RuntimeEnvironment.getApplication();
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // Exactly two alarms must be pending, the location one and the heartbeat one; with
    // auto-scheduling off neither fires by itself.
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      // Each alarm's PendingIntent is sent with an alarm count of 1, the extra Android adds when
      // it delivers an alarm.
      alarm.operation.send(app, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
    }
    // The first run finishes the work the alarms started; the location is then changed and the
    // second run lets the update reach the server.
    AppHost.run();
    AppHost.setLocation(43.70, -79.40);
    AppHost.run();

    synchronized (store) {
      // Coordinates are compared with a tolerance of 1e-6 degrees.
      assertEquals(43.70, store.account("bea_background").lat, 1e-6);
      assertEquals(-79.40, store.account("bea_background").lon, 1e-6);
      assertTrue(store.account("bea_background").lastOnline > 0);
    }
  }
}
