/*
 * Checks the list screens reached from home and the map (block, hot, viewed-me, new users, mingle
 * room) against the stub server's store. Each test seeds server state through Users.create and
 * Users.call, logs in, opens the list and compares ListScreens.rows with what the server holds. It
 * then picks a row's menu action and reads the store back to see that the change reached the
 * server. The store is read while holding its monitor, and the sets are copied so that each
 * assertion works on a snapshot.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bravario.android.R;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;

import org.junit.Test;

import java.util.List;
import java.util.Set;

/** The block list and the lists built on it, each opened from home, its rows from the server, a menu action reaching it. */
public class BlockListActivityTest extends AppTest {

  private static final String PASSWORD = "secret12";

  /**
   * Creates the logged-in user with type 1 and each other user with type 2, all at the same point,
   * then returns the home screen after login.
   */
  private static Activity logInWith(String me, String... others) {
    Users.create(me, PASSWORD, 1, LATITUDE, LONGITUDE);
    for (String other : others) {
      Users.create(other, PASSWORD, 2, LATITUDE, LONGITUDE);
    }
    return AppHost.logIn(me, PASSWORD);
  }

  /**
   * Set.copyOf makes an unmodifiable copy, taken while holding the store's monitor.
   */
  private static Set<String> blocks(String name) {
    Store store = AppHost.server().store();
    synchronized (store) {
      return Set.copyOf(store.account(name).blocks);
    }
  }

  private static Set<String> hot(String name) {
    Store store = AppHost.server().store();
    synchronized (store) {
      return Set.copyOf(store.account(name).hot);
    }
  }

  @Test
  public void blockListShowsWhomTheServerHoldsBlockedAndRemoveUnblocks() {
    Users.create("blann", PASSWORD, 2, LATITUDE, LONGITUDE);
    Users.create("blme", PASSWORD, 1, LATITUDE, LONGITUDE);
    // The block is made through the server's API as blme before the app logs in, so the row must
    // come from the server.
    Users.call("POST", "user/block/blme/blann", "", "blme:" + PASSWORD);
    Activity home = AppHost.logIn("blme", PASSWORD);

    Activity list = ListScreens.openFromHome(home, R.string.sam_block_list_title);
    AppHost.screenshot("lists-block");
    assertTrue(list instanceof BlockListActivity);
    assertEquals(List.of("blann"), ListScreens.rows(list));

    // Remove both clears the block on the server and empties the shown list.
    ListScreens.choose(list, "blann", R.string.b_menu_remove);
    assertEquals(Set.of(), blocks("blme"));
    assertEquals(List.of(), ListScreens.rows(list));
  }

  @Test
  public void hotListShowsTheServersHotListAndRemoveTakesOneOff() {
    Users.create("hlbea", PASSWORD, 2, LATITUDE, LONGITUDE);
    Users.create("hlme", PASSWORD, 1, LATITUDE, LONGITUDE);
    // The hot-list entry is made through the API as hlme before login.
    Users.call("POST", "user/hot/hlme/hlbea", "", "hlme:" + PASSWORD);
    Activity home = AppHost.logIn("hlme", PASSWORD);

    Activity list = ListScreens.openFromHome(home, R.string.sam_hot_list_title);
    AppHost.screenshot("lists-hot");
    assertTrue(list instanceof HotListActivity);
    assertEquals(1, ListScreens.rows(list).size());
    // Type 2 shows as Female: the row joins the name, the gender and a two-digit age, then more
    // text; the first argument is the message shown on failure.
    assertTrue(ListScreens.rows(list).get(0), ListScreens.rows(list).get(0).matches("hlbea Female, \\d\\d years old .*"));

    ListScreens.choose(list, "hlbea", R.string.b_menu_remove);
    assertEquals(Set.of(), hot("hlme"));
  }

  @Test
  public void viewedMeShowsWhoViewedMyProfileAndAddsOneToTheHotList() {
    Activity home = logInWith("vmme", "vmcid");
    // vmcid asks for vmme's profile notification as itself, which is how vmcid comes to appear in
    // vmme's viewed-me list.
    Users.call("GET", "user/profileNotification/vmcid/vmme", null, "vmcid:" + PASSWORD);

    Activity list = ListScreens.openFromHome(home, R.string.sam_viewed_me_list_title);
    AppHost.screenshot("lists-viewed-me");
    assertTrue(list instanceof ViewedMeListActivity);
    assertEquals(1, ListScreens.rows(list).size());
    assertTrue(ListScreens.rows(list).get(0).startsWith("vmcid"));

    // The hot-list action on a viewed-me row adds that user to the server's hot set.
    ListScreens.choose(list, "vmcid", R.string.b_menu_hotlist);
    assertEquals(Set.of("vmcid"), hot("vmme"));
  }

  @Test
  public void newUsersOpenFromTheMapAndBlockOne() {
    Activity home = logInWith("nume", "nudan");
    Activity map = ListScreens.openFromHome(home, R.string.sam_sam_title);
    // The new-users list opens from the map screen's button, not from home.
    map.findViewById(R.id.btn_map_new_user).performClick();
    Activity list = AppHost.run();
    AppHost.screenshot("lists-new-users");
    assertTrue(list instanceof NewUsersActivity);
    // Rows are joined with a separator, so contains finds the name in any row.
    assertTrue(String.join("|", ListScreens.rows(list)).contains("nudan"));

    ListScreens.choose(list, "nudan", R.string.b_menu_block);
    assertEquals(Set.of("nudan"), blocks("nume"));
  }

  @Test
  public void mingleRoomShowsRecentMembersAndATapOpensTheProfile() {
    Activity home = logInWith("mrme", "mreve");

    Activity list = ListScreens.openFromHome(home, R.string.sam_mingle_room_list_title);
    AppHost.screenshot("lists-mingle-room");
    assertTrue(list instanceof MingleRoomActivity);
    assertTrue(String.join("|", ListScreens.rows(list)).contains("mreve"));
    // The logged-in user never appears in their own mingle room list.
    assertFalse(String.join("|", ListScreens.rows(list)).contains("mrme"));
    // mreve was active a moment ago.
    assertTrue(ListScreens.rows(list).stream().anyMatch(row -> row.matches(".*\\bmreve\\b.*\\bOnline\\b(?! Today).*")));

    // A tap on a row opens that member's profile in ActToFragActivity.
    Activity profile = ListScreens.tapRow(list, "mreve");
    assertTrue(profile instanceof ActToFragActivity);
  }
}
