/*
 * Checks the by-chance gallery: both users record a GPS point through the server API before login,
 * and the other user then shows as one card with name, age and a recency label. The test then
 * fires the provider's change notice for the matches to show that a refresh adds no duplicate, and
 * taps the card to open the profile.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.bravario.android.R;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;

import org.junit.Test;

public class ByChanceGalleryActivityTest extends AppTest {

  private static final String PASSWORD = "secret12";

  @Test
  public void byChanceShowsWhomTheServerSawCrossMyPathAndACardOpensTheProfile() {
    Users.create("bcme", PASSWORD, 1, LATITUDE, LONGITUDE);
    Users.create("bcann", PASSWORD, 2, LATITUDE, LONGITUDE);
    // Each user records a point as itself; the two points lie about 110 m apart.
    Users.call("POST", "ByChance/recordGPS/bcme/43.6532/-79.3832", "", "bcme:" + PASSWORD);
    Users.call("POST", "ByChance/recordGPS/bcann/43.6540/-79.3840", "", "bcann:" + PASSWORD);
    Activity home = AppHost.logIn("bcme", PASSWORD);

    Activity gallery = ListScreens.openFromHome(home, R.string.sam_home_by_chance);
    AppHost.screenshot("bychance");
    assertTrue(gallery instanceof ByChanceGalleryActivity);
    RecyclerView cards = gallery.findViewById(R.id.bychance_recycler_view);
    // Only bcann has a card; the logged-in user is not matched with themselves.
    assertEquals(1, cards.getAdapter().getItemCount());
    assertTrue(ListScreens.texts(cards.getChildAt(0)).contains("bcann, 36"));
    // Her path crossed mine a moment ago.
    assertTrue(ListScreens.texts(cards.getChildAt(0)).contains("Just Now!"));

    // A later change of the matches (here the provider's notice again) adds no second card.
    gallery.getContentResolver().notifyChange(SamContract.ListBychanceMatchesColumns.contentUri, null);
    AppHost.run();
    // Still one card after the change notice has been handled.
    assertEquals(1, cards.getAdapter().getItemCount());

    // The view holder at adapter position 0 gives the first card's view to click.
    cards.findViewHolderForAdapterPosition(0).itemView.performClick();
    assertTrue(AppHost.run() instanceof ActToFragActivity);
  }
}
