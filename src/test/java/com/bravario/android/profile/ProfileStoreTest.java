/*
 * Checks that a profile fetched from the server is kept on the device and read back from there.
 * The first load for a new user returns null, and only after AppHost.run has let the queued work
 * finish does a second load return the stored profile with the fields that Users.create sent.
 */
package com.bravario.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.bravario.android.data.model.Profile;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ProfileStoreTest extends AppTest {

  @Test
  public void aFetchedProfileIsStoredAndReadBack() {
    Context context = RuntimeEnvironment.getApplication();
    Users.create("storia", "secret1", 2, LATITUDE, LONGITUDE);

    assertNull(ProfileStore.loadProfile(context, "storia", true, false));
    AppHost.run();

    Profile profile = ProfileStore.loadProfile(context, "storia", false, false);
    assertNotNull(profile);
    assertEquals("storia", profile.getUsername());
    assertEquals(2, profile.getGender());
    // 1 because Users.create derives interestedIn from gender 2.
    assertEquals(1, profile.getInterestedIn());
    assertEquals("Toronto", profile.getCity());
  }
}
