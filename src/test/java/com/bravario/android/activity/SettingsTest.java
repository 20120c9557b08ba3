/*
 * Checks that the settings screen shows the values held on the server and writes changes back when
 * the user leaves it. The test seeds the account in the `Store` and opens settings from home. It
 * lays the list out by hand so its rows exist as child views, then follows the privacy-policy row
 * into a text screen and back. It changes the location choice and one notification switch, then
 * reads the `Store` again after back returns to home.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

  @Test
  public void settingsLoadFromTheServerAndBackSavesThem() {
    Users.create("sara_settings", "secret1", 2, LATITUDE, LONGITUDE);
    Store store = AppHost.server().store();
    synchronized (store) {
      store.account("sara_settings").privacyGps = 2;                  // approximate
      // `viewedMe` starts at 0 so that one tap on its e-mail switch gives the 1 checked at the
      // end.
      store.account("sara_settings").notifications.put("viewedMe", 0);
    }
    Activity home = AppHost.logIn("sara_settings", "secret1");
    SettingsActivity settings = (SettingsActivity) ListScreens.openFromHome(home, R.string.home_menu_settings);
    ListView list = settings.getListView();
    // The list is measured and laid out at 360×3000 by hand, tall enough that the rows the test
    // needs get child views; `rowWith` sees only existing children.
    list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 360, 3000);
    AppHost.screenshot("settings");
    assertTrue(ListScreens.texts(list).contains("Approximate location"));
    View policy = rowWith(settings, list, settings.getString(R.string.sam_privacy_policy_title));
    list.performItemClick(policy, list.getPositionForView(policy), 0);
    Activity text = AppHost.run();
    assertTrue(text instanceof TextBlobActivity);
    // More than 100 characters shows the policy text was actually loaded, not just that the screen
    // opened.
    assertTrue(((TextView) text.findViewById(R.id.sam_tb_text)).getText().length() > 100);
    text.onBackPressed();
    AppHost.run();

    // Location: "Exact location" from the list's dialog; e-mail on for "viewed me".
    View row = rowWith(settings, list, settings.getString(R.string.c_settings_location_title));
    list.performItemClick(row, list.getPositionForView(row), 0);
    ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // Picks the third entry (position 2); the assertion below expects `privacyGps` to read 0 after
    // the save.
    choices.performItemClick(null, 2, 2);
    // The preference posts the dismissal to the dialog's window, which the host never attaches.
    ShadowDialog.getLatestDialog().dismiss();
    AppHost.run();
    rowWith(settings, list, settings.getString(R.string.c_settings_notif_viewed_me))
        .findViewById(R.id.email_notification).performClick();
    // Back from settings is what sends the changes, so the `Store` is read only after home is on
    // top again.
    settings.onBackPressed();
    Activity top = AppHost.run();

    assertTrue(top instanceof HomeActivity);
    synchronized (store) {
      assertEquals(0, store.account("sara_settings").privacyGps);
      assertEquals(1, (int) store.account("sara_settings").notifications.get("viewedMe"));
      // This test never touches `receiveWink`, and it must still read 3 after the save.
      assertEquals(3, (int) store.account("sara_settings").notifications.get("receiveWink"));
    }
  }

  /**
   * Scans only attached child views, so a row scrolled out of the laid-out area is not found; the
   * error lists every visible text to show what was there.
   */
  private static View rowWith(Activity activity, ListView list, String title) {
    for (int i = 0; i < list.getChildCount(); i++) {
      if (ListScreens.texts(list.getChildAt(i)).contains(title)) {
        return list.getChildAt(i);
      }
    }
    throw new AssertionError("no row " + title + " in " + ListScreens.texts(list));
  }
}
