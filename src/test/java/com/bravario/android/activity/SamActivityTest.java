/*
 * Tests the people-nearby screen end to end. Each test creates accounts on the server and opens
 * the screen through `openNearby`, which logs in at a chosen place and feeds a GPS fix. The test
 * then drives the map, the card stack and the search dialog with clicks and synthetic touches.
 * Results are read back three ways: marker titles pulled by reflection from the map fragment, the
 * card stack's adapter and layout-manager state, and the server's `Store` or the `SAMREST` log
 * lines that record each requested path. `leaveTheApp` finishes the screens left open after each
 * test.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.bravario.android.R;
import com.bravario.android.fragments.MapViewFragment;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.android.util.adapters.MapLocationAdapter;
import com.bravario.stubserver.Store;
import com.google.android.gms.maps.model.Marker;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** People nearby, the card stack and the destination search (SamActivity), from home against the server. */
public class SamActivityTest extends AppTest {

  /**
   * The one password every account in these tests is created and logged in with.
   */
  private static final String PASSWORD = "secret12";
  // Each test's people live in a city of their own, over 200 km (the search distance) from the others'.
  private static final double[] VANCOUVER = {49.2827, -123.1207}, WINNIPEG = {49.8951, -97.1384}, CALGARY = {51.0447, -114.0719};

  /** The person leaves the app, so no screen of this test still listens to broadcasts in the next. */
  @After
  public void leaveTheApp() {
    // Each pass finishes the top screen and lets `run()` return the next one. The loop stops once
    // `run()` returns null.
    for (Activity top = AppHost.top(); top != null; top = AppHost.run()) {
      top.finish();
    }
  }

  @Test
  public void nearbyShowsTheNearUsersOnMapAndCardsThenTheNextPageAndANewSearch() {
    // The viewer sits at `AppTest`'s point. Member `i` sits `0.003*i` degrees north and `0.002*i`
    // degrees west of it, so the farthest, nb26, is 0.078 degrees north, about 9 km.
    Users.create("nbme", PASSWORD, 1, LATITUDE, LONGITUDE);
    Set<String> near = new TreeSet<>();
    for (int i = 0; i < 27; i++) {
      // `%02d` pads the number to two digits (nb00 to nb26), so the `TreeSet`'s string order
      // matches creation order.
      String name = String.format("nb%02d", i);
      Users.create(name, PASSWORD, 2, LATITUDE + 0.003 * i, LONGITUDE - 0.002 * i);
      near.add(name);
    }
    Users.create("nbfar", PASSWORD, 2, 45.5017, -73.5673);   // Montreal, 500 km away
    SamActivity sam = openNearby("nbme", new double[] {LATITUDE, LONGITUDE});
    AppHost.screenshot("nearby-map");

    // The first page (the server's 25 nearest) on the map and as cards.
    Set<String> first = markers(sam);
    // 27 nearby members against a first page of 25 leaves 2 for the next page; nbfar must appear
    // on neither.
    assertEquals(25, first.size());
    assertTrue(near.containsAll(first));
    assertEquals(first, new TreeSet<>(cards(sam)));
    assertTrue(ListScreens.texts(sam.findViewById(R.id.sam_sam_map_stats)).get(0).startsWith("Showing 25 of 27"));

    tap(sam, sam.getString(R.string.a_sam_next));
    AppHost.screenshot("nearby-next-page");
    // The second page is requested as `page=1`; `requested` matches a substring of any `SAMREST`
    // log message.
    assertTrue(requested("search/savednew/nbme?page=1"));
    Set<String> second = markers(sam);
    assertEquals(2, second.size());
    // Unlike the map, which shows only the current page, the cards hold both pages: 25 + 2 = 27
    // names.
    assertEquals(near, new TreeSet<>(cards(sam)));
    second.addAll(first);
    assertEquals(near, second);
    // Next on the last page keeps it, with no search dialog.
    tap(sam, sam.getString(R.string.a_sam_next));
    // No `page=2` request and no fragment tagged `progress` together show that Next on the last
    // page did nothing.
    assertFalse(requested("search/savednew/nbme?page=2"));
    assertEquals(null, sam.getSupportFragmentManager().findFragmentByTag("progress"));
    assertEquals(2, markers(sam).size());

    // A new search starts the cards again from the first page: they show, though the next page
    // gave the stack a list of its own.
    shadowOf(sam).clickMenuItem(R.id.sam__sam_menu_search);
    AppHost.run();
    // An empty destination repeats the search around the current place, and the first page's 25
    // names are expected back as cards.
    search(sam, "");
    sam.viewPager.setCurrentItem(1);
    AppHost.run();
    AppHost.screenshot("nearby-new-search-cards");
    assertEquals(first, new TreeSet<>(cards(sam)));
    // A child count above zero checks that the stack actually laid out cards, not just that its
    // adapter holds them.
    assertTrue(cardStack(sam).getChildCount() > 0);

    // The map's location privacy bar opens the settings.
    sam.viewPager.setCurrentItem(0);
    AppHost.run();
    sam.findViewById(R.id.sam_location_privacy_bar).performClick();
    assertTrue(AppHost.run() instanceof SettingsActivity);
  }

  @Test
  public void cardsSwipedRightAndLeftAreLikedAndDislikedAndRewindBringsTheCardBack() {
    Users.create("csme", PASSWORD, 1, VANCOUVER[0], VANCOUVER[1]);
    String[] women = {"csann", "csbea", "cscid"};
    for (int i = 0; i < women.length; i++) {
      // The women sit 0.01, 0.02 and 0.03 degrees north of the viewer, each with a photo added
      // before login, and the order asserted below follows these rising distances.
      Users.create(women[i], PASSWORD, 2, VANCOUVER[0] + 0.01 * (i + 1), VANCOUVER[1]);
      OwnProfileTest.addPhoto(women[i], 0xFF3366CC, true);
    }
    SamActivity sam = openNearby("csme", VANCOUVER);
    sam.viewPager.setCurrentItem(1);
    AppHost.run();
    AppHost.screenshot("cards");
    assertEquals(List.of("csann", "csbea", "cscid"), cards(sam));

    swipe(sam, 1);
    assertEquals(Set.of("csann"), likes("csme", true));
    swipe(sam, -1);
    assertEquals(Set.of("csbea"), likes("csme", false));
    // The last card is on top, not the end page.
    assertEquals(2, top(sam));
    assertFalse(endPageShown(sam));

    // Rewind undoes the last swipe, taking top from 2 back to 1 and returning the disliked csbea.
    // Two right swipes then like csbea and cscid, and the empty dislike set shows csbea's dislike
    // was replaced.
    topCard(sam).findViewById(R.id.sam_profile_rewind).performClick();
    AppHost.run();
    assertEquals(1, top(sam));
    swipe(sam, 1);
    swipe(sam, 1);
    AppHost.screenshot("cards-end");
    assertEquals(Set.of("csann", "csbea", "cscid"), likes("csme", true));
    assertEquals(Set.of(), likes("csme", false));
    assertTrue(endPageShown(sam));
  }

  @Test
  public void destinationSearchGoesToTheOnePlaceOrToThePlaceChosenOfSeveral() {
    // Seeds the server's place lookup, so "Halifax" resolves to one place and "Springfield" to
    // two.
    Users.call("POST", "stub/places", "[{\"name\":\"Halifax, Nova Scotia, Canada\",\"lat\":44.6488,\"lng\":-63.5752},"
        + "{\"name\":\"Springfield, Illinois, USA\",\"lat\":39.7817,\"lng\":-89.6501},"
        + "{\"name\":\"Springfield, Massachusetts, USA\",\"lat\":42.1015,\"lng\":-72.5898}]", null);
    Users.create("dsme", PASSWORD, 1, WINNIPEG[0], WINNIPEG[1]);
    // Each woman lives near one seeded place, at rounded coordinates, and is too far from the
    // viewer to be found without a destination.
    Users.create("dshal", PASSWORD, 2, 44.65, -63.58);
    Users.create("dsill", PASSWORD, 2, 39.78, -89.65);
    Users.create("dsmas", PASSWORD, 2, 42.10, -72.59);
    Activity nearby = openNearby("dsme", WINNIPEG);
    nearby.findViewById(R.id.btn_map_destination).performClick();
    AppHost.run();
    // An unpaid man is offered the upgrade, or a free go.
    ShadowDialog.getLatestDialog().findViewById(R.id.sam__dialog_msg_lets_go).performClick();
    SamActivity sam = (SamActivity) AppHost.run();
    // Lets go opens a second `SamActivity` for the destination instead of reusing the nearby
    // screen; that new screen shows the search dialog itself, so no menu click comes before this
    // search.
    assertTrue(sam != nearby);

    search(sam, "Halifax");
    AppHost.screenshot("destination-one");
    // The request carries the seeded place's exact coordinates, not the rounded ones of the woman
    // found there.
    assertTrue(requested("search/destinationnew/dsme/false?lat=44.6488&long=-63.5752"));
    assertEquals(Set.of("dshal"), markers(sam));

    shadowOf(sam).clickMenuItem(R.id.sam__sam_menu_search);
    AppHost.run();
    search(sam, "Springfield");
    // With several matches, a chooser fragment tagged `locationChoice` lists them, and position 0
    // is the Illinois one.
    ListView chooser = (ListView) sam.getSupportFragmentManager().findFragmentByTag("locationChoice").getView();
    assertEquals(List.of("Springfield, Illinois, USA", "Springfield, Massachusetts, USA"), ListScreens.texts(chooser));
    chooser.performItemClick(chooser.getChildAt(0), 0, 0);
    AppHost.run();
    AppHost.screenshot("destination-several");
    assertTrue(requested("search/destinationnew/dsme/false?lat=39.7817&long=-89.6501"));
    assertEquals(Set.of("dsill"), markers(sam));
  }

  @Test
  public void dislikeOnAProfileOutsideTheCardsReachesTheServer() {
    Users.create("odme", PASSWORD, 1, CALGARY[0], CALGARY[1]);
    Users.create("odann", PASSWORD, 2, CALGARY[0], CALGARY[1]);
    OwnProfileTest.addPhoto("odann", 0xFF3366CC, true);
    Activity map = openNearby("odme", CALGARY);
    map.findViewById(R.id.btn_map_new_user).performClick();
    Activity profile = ListScreens.choose(AppHost.run(), "odann", R.string.b_menu_view_profile);
    assertTrue(profile instanceof ActToFragActivity);

    profile.findViewById(R.id.sam_profile_dislike).performClick();
    AppHost.run();
    // The dislike is checked in the server's `Store`, not on screen.
    assertEquals(Set.of("odann"), likes("odme", false));
  }

  @Test
  public void locateFromACardShowsTheMemberOnTheMap() {
    // The viewer is one degree south of `CALGARY`, and the member is 0.05 degrees (about 5.6 km)
    // north of the viewer.
    Users.create("lcme", PASSWORD, 1, CALGARY[0] - 1, CALGARY[1]);
    Users.create("lcann", PASSWORD, 2, CALGARY[0] - 0.95, CALGARY[1]);
    OwnProfileTest.addPhoto("lcann", 0xFF3366CC, true);
    SamActivity sam = openNearby("lcme", new double[] {CALGARY[0] - 1, CALGARY[1]});
    sam.viewPager.setCurrentItem(1);
    AppHost.run();
    topCard(sam).findViewById(R.id.sam_profile_more).performClick();
    AppHost.run();
    PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
    // The locate item is handed straight to the popup's click listener rather than tapped on a
    // shown menu.
    shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.sam_profile_menu_locate));
    SamActivity locate = (SamActivity) AppHost.run();
    AppHost.screenshot("locate");
    assertTrue(locate != sam);
    assertTrue(ListScreens.texts(locate.findViewById(R.id.toolbar)).contains(locate.getString(R.string.sam_target_title)));
    // The member's marker has no title, so `markers()` falls back to its position: 51.0447 - 0.95
    // = 50.0947 and -114.0719 format as "50.095,-114.072".
    assertEquals(Set.of(String.format("%.3f,%.3f", CALGARY[0] - 0.95, CALGARY[1])), markers(locate));
    tap(locate, locate.getString(R.string.a_sam_next));
    // Next on the locate screen keeps this screen on top with the same single marker.
    assertEquals(locate, AppHost.top());
    assertEquals(Set.of(String.format("%.3f,%.3f", CALGARY[0] - 0.95, CALGARY[1])), markers(locate));
  }

  // ---- what a person does and sees

  /** The phone is at the place; logs in, opens people nearby from home, and the GPS gets its fix. */
  private static SamActivity openNearby(String user, double[] place) {
    // The host's location is set before login, and a GPS fix with the same coordinates is also
    // simulated once the screen is open.
    AppHost.setLocation(place[0], place[1]);
    SamActivity sam = (SamActivity) ListScreens.openFromHome(AppHost.logIn(user, PASSWORD), R.string.sam_sam_title);
    // The GPS reports a fix to the screen that waits for one.
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(place[0]);
    fix.setLongitude(place[1]);
    // The fix has a 10 m accuracy and wall-clock and elapsed-realtime stamps taken now, so any
    // check of a fix's age or accuracy sees a current, precise one.
    fix.setAccuracy(10);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) sam.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
    AppHost.run();
    return sam;
  }

  /** Types the destination (where there is one), lets people without photos in, and taps search; runs until quiet. */
  private static void search(SamActivity sam, String destination) {
    // The search dialog must already be showing under the tag `searchDialog`; otherwise the cast
    // of a null lookup passes and `getView()` throws.
    android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
        sam.getSupportFragmentManager().findFragmentByTag("searchDialog");
    View form = dialog.getView();
    ((EditText) form.findViewById(R.id.sam_search_destination)).setText(destination);
    ((android.widget.CheckBox) form.findViewById(R.id.sam_search_require_photo)).setChecked(false);
    form.findViewById(R.id.sam_search_search).performClick();
    // Twenty seconds of run time covers the search request, its response and the redraw.
    AppHost.run(java.time.Duration.ofSeconds(20));
  }

  private static void tap(Activity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    // Clicks the first view whose text matches; if none matches, `get(0)` throws
    // `IndexOutOfBoundsException`.
    found.get(0).performClick();
    AppHost.run(java.time.Duration.ofSeconds(20));
  }

  /** Drags the top card by a finger, to the right (1) or the left (-1), and lets it go. */
  private static void swipe(SamActivity sam, int direction) {
    RecyclerView stack = cardStack(sam);
    float x = stack.getWidth() / 2f, y = stack.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
    // Every event starts at the stack's centre. On a 1000 px wide stack, the finger is at 0, 40,
    // 600 and 600 px from there, times direction, 20 ms apart, and it is released at 60% of the
    // width.
    float[] dx = {0, 40, stack.getWidth() * 0.6f, stack.getWidth() * 0.6f};
    for (int i = 0; i < actions.length; i++) {
      MotionEvent event = MotionEvent.obtain(t, t + 20 * i, actions[i], x + direction * dx[i], y, 0);
      stack.dispatchTouchEvent(event);
      // Returns the event to the pool only after dispatch, since it is used only within this pass.
      event.recycle();
    }
    AppHost.run();
  }

  private static RecyclerView cardStack(SamActivity sam) {
    return sam.facesLikeDislikeFragment.getView().findViewById(R.id.card_stack_view);
  }

  private static List<String> cards(SamActivity sam) {
    List<String> names = new ArrayList<>();
    // Reads the adapter's `locations` field in order, so the list keeps adapter order and still
    // includes cards already swiped.
    for (com.bravario.android.data.model.MapLocation location : ((MapLocationAdapter) cardStack(sam).getAdapter()).locations) {
      names.add(location.getUsername());
    }
    return names;
  }

  private static int top(SamActivity sam) {
    return ((CardStackLayoutManager) cardStack(sam).getLayoutManager()).getTopPosition();
  }

  private static View topCard(SamActivity sam) {
    // Returns the holder for the top position; a top card that is not laid out gives a null holder
    // and a `NullPointerException`.
    return cardStack(sam).findViewHolderForAdapterPosition(top(sam)).itemView;
  }

  private static boolean endPageShown(SamActivity sam) {
    View end = sam.facesLikeDislikeFragment.getView().findViewById(R.id.sam_auto_change_criteria);
    // `isShown` is false unless the view and every ancestor are visible, so an end page that
    // exists but is hidden counts as not shown.
    return end != null && end.isShown();
  }

  /** The titles (or else positions) of the markers on the map (the Maps stand-in keeps them out of the app's reach). */
  private static Set<String> markers(SamActivity sam) {
    return markers(MapViewFragment.class, sam.mapFragment);
  }

  /** The titles (or else positions) of the markers on the map that the fragment's field "map" holds. */
  static Set<String> markers(Class<?> fragmentClass, Object fragment) {
    try {
      // `getDeclaredField` and `getDeclaredMethod` search only the exact class, so `map` must be
      // declared on `fragmentClass` and `markers()` on the map's runtime class, not on a
      // superclass.
      Field mapField = fragmentClass.getDeclaredField("map");
      mapField.setAccessible(true);
      Object map = mapField.get(fragment);
      Method markers = map.getClass().getDeclaredMethod("markers");
      markers.setAccessible(true);
      Set<String> titles = new TreeSet<>();
      for (Object placed : (List<?>) markers.invoke(map)) {
        Field marker = placed.getClass().getDeclaredField("marker");
        marker.setAccessible(true);
        Marker shown = (Marker) marker.get(placed);
        // The `TreeSet` collapses duplicates, so two markers with the same title or the same
        // rounded position count once.
        titles.add(shown.getTitle() != null ? shown.getTitle()
            : String.format("%.3f,%.3f", shown.getPosition().latitude, shown.getPosition().longitude));
      }
      return titles;
    } catch (ReflectiveOperationException e) {
      // Reflection failures are rethrown unchecked, so callers need no `throws` clause.
      throw new IllegalStateException(e);
    }
  }

  private static boolean requested(String path) {
    // Matching is by substring, so a path such as "...?page=1" would also match a logged
    // "...?page=12".
    return ShadowLog.getLogsForTag("SAMREST").stream().anyMatch(log -> log.msg.contains(path));
  }

  /** Whom the user likes (true) or dislikes (false), as the server holds it. */
  private static Set<String> likes(String user, boolean like) {
    Store store = AppHost.server().store();
    synchronized (store) {
      // Copies the set into a new `TreeSet` while holding the lock, so the caller compares a
      // snapshot taken under the lock with `Set.of(...)` by equality.
      return new TreeSet<>(like ? store.account(user).likes : store.account(user).dislikes);
    }
  }
}
