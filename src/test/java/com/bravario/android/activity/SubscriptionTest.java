/*
 * Takes a free user from the likes screen's upgrade dialog to the subscription carousel. With
 * billing unavailable, it checks that no plan button shows and that neither the session nor the
 * server's account becomes premium.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.bravario.android.R;
import com.bravario.android.data.model.Session;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SubscriptionTest extends AppTest {

  @Test
  public void paywallFromLikesOffersNoPlanAndTheUserStaysUnpaid() {
    Users.create("paul_paywall", "secret1", 1, LATITUDE, LONGITUDE);
    Users.create("pia_paywall", "secret1", 2, LATITUDE, LONGITUDE);
    // pia likes paul through the server's API, signed in as pia, so paul's likes screen has
    // someone to show.
    Users.call("POST", "user/like/pia_paywall/paul_paywall", "", "pia_paywall:secret1");
    Activity home = AppHost.logIn("paul_paywall", "secret1");
    Activity likes = ListScreens.openFromHome(home, R.string.like_likes);
    likes.findViewById(R.id.likesYouContainer).performClick();
    AppHost.run();
    Dialog upgrade = ShadowDialog.getLatestDialog();
    android.view.ViewGroup buttons = (android.view.ViewGroup)
        upgrade.findViewById(R.id.sam_common_dialog_content_upgrade_msg).getParent();
    // Taps the second-to-last child of the row that holds the upgrade message; with four children,
    // that is index 2.
    buttons.getChildAt(buttons.getChildCount() - 2).performClick();   // "become a member"
    Activity paywall = AppHost.run();
    AppHost.screenshot("paywall");

    // No Play Store here: billing is unavailable, so no plan is offered and nothing is bought.
    assertTrue(paywall instanceof CarouselSubscriptionActivity);
    assertEquals(View.GONE, paywall.findViewById(R.id.sam_subs_purchase_mo).getVisibility());
    assertEquals(View.GONE, paywall.findViewById(R.id.sam_subs_purchase_3mo).getVisibility());
    assertEquals(View.GONE, paywall.findViewById(R.id.sam_subs_purchase_yr).getVisibility());
    assertFalse(Session.getInstance().isPremium());
    Store store = AppHost.server().store();
    synchronized (store) {
      // A premiumUntil of 0 means no purchase reached the server; the value is read while holding
      // the store's lock because the server uses the store from its own threads.
      assertEquals(0, store.account("paul_paywall").premiumUntil);
    }
  }
}
