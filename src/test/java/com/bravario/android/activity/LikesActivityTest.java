/*
 * Tests of the likes screen, which sorts a member's likes into three rows: likes they gave, likes
 * they got, and mutual likes. Each test creates members, posts likes straight to the stub server
 * through Users.call, logs in, and opens the screen from the home menu. It then counts the
 * pictures in each row, taps rows, and checks the fragment, dialog or message that follows. The
 * first test also counts the GET requests logged under the SAMREST tag, to check how often the
 * likes are fetched.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.fragments.LikeFacesViewFragment;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class LikesActivityTest extends AppTest {

  private static final String PASSWORD = "secret12";

  /**
   * Counts only the ImageView children of the container, so any other child views in a row do not
   * change the count.
   */
  private static int pictures(Activity likes, int containerId) {
    LinearLayout container = likes.findViewById(containerId);
    int count = 0;
    for (int i = 0; i < container.getChildCount(); i++) {
      if (container.getChildAt(i) instanceof ImageView) {
        count++;
      }
    }
    return count;
  }

  @Test
  public void likesFromHomeShowTheServersLikesOnceAndOpenTheFacesPager() {
    Users.create("lkme", PASSWORD, 1, LATITUDE, LONGITUDE);
    for (String other : new String[] {"lkann", "lkbea", "lkcid", "lkdan"}) {
      Users.create(other, PASSWORD, 2, LATITUDE, LONGITUDE);
    }
    // With these likes lkann and lkme like each other, lkme alone likes lkbea, and lkcid alone
    // likes lkme. That puts exactly one picture in each of the three rows asserted below. lkdan is
    // left out until later.
    Users.call("POST", "user/like/lkann/lkme", "", "lkann:" + PASSWORD);
    Users.call("POST", "user/like/lkme/lkann", "", "lkme:" + PASSWORD);
    Users.call("POST", "user/like/lkme/lkbea", "", "lkme:" + PASSWORD);
    Users.call("POST", "user/like/lkcid/lkme", "", "lkcid:" + PASSWORD);
    Activity home = AppHost.logIn("lkme", PASSWORD);

    Activity likes = ListScreens.openFromHome(home, R.string.like_likes);
    AppHost.screenshot("likes");
    assertTrue(likes instanceof LikesActivity);
    assertEquals(1, pictures(likes, R.id.yourLikesContainer));
    assertEquals(1, pictures(likes, R.id.likesYouContainer));
    assertEquals(1, pictures(likes, R.id.likeEachOtherContainer));
    // The observer asks for the likes once; the refresh's own fetch does not start another round.
    long fetches = ShadowLog.getLogsForTag("SAMREST").stream()
        .filter(log -> log.msg.startsWith("okHTTPCall requestType URL GET") && log.msg.contains("user/alllikes/lkme")).count();
    // A range of one or two is accepted because the observer's fetch and the refresh's fetch may
    // both be logged. Three or more would mean a further round of requests.
    assertTrue("fetches: " + fetches, fetches >= 1 && fetches <= 2);

    // A like that arrives meanwhile shows on the next visit.
    likes.onBackPressed();
    // lkdan's like is posted while the screen is closed, so the likes-you row grows from 1 to 2
    // only if reopening the screen fetches again.
    Users.call("POST", "user/like/lkdan/lkme", "", "lkdan:" + PASSWORD);
    likes = ListScreens.openFromHome(AppHost.run(), R.string.like_likes);
    assertEquals(2, pictures(likes, R.id.likesYouContainer));

    likes.findViewById(R.id.yourLikesContainer).performClick();
    AppHost.run();
    AppHost.screenshot("likes-mine");
    assertTrue(((LikesActivity) likes).likeFacesFragment instanceof LikeFacesViewFragment);
    // lkbea is the only member that lkme alone likes, so the pager opened from the your-likes row
    // should show that name.
    assertTrue(ListScreens.texts(likes.getWindow().getDecorView()).contains("lkbea"));

    likes.onBackPressed();
    AppHost.run();
    // An unpaid man who taps "likes you" gets the upgrade dialog.
    likes.findViewById(R.id.likesYouContainer).performClick();
    AppHost.run();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sam_common_dialog_content_upgrade_msg) != null);
  }

  @Test
  public void aMutualRowEmptiedByADislikeShowsItsMessageAndNoLongerOpensTheFaces() {
    Users.create("mdme", PASSWORD, 1, LATITUDE, LONGITUDE);
    Users.create("mdann", PASSWORD, 2, LATITUDE, LONGITUDE);
    // mdann gets a primary photo before the mutual like so that the mutual row has a face to open.
    OwnProfileTest.addPhoto("mdann", 0xFF3366CC, true);
    Users.call("POST", "user/like/mdann/mdme", "", "mdann:" + PASSWORD);
    Users.call("POST", "user/like/mdme/mdann", "", "mdme:" + PASSWORD);
    Activity likes = ListScreens.openFromHome(AppHost.logIn("mdme", PASSWORD), R.string.like_likes);
    assertEquals(1, pictures(likes, R.id.likeEachOtherContainer));
    assertEquals(View.GONE, likes.findViewById(R.id.likes_like_each_other_msg).getVisibility());

    likes.findViewById(R.id.likeEachOtherContainer).performClick();
    AppHost.run();
    // Disliking from the faces pager removes mdann's side of the mutual pair. That empties the
    // mutual row and makes its empty message visible.
    likes.findViewById(R.id.sam_profile_dislike).performClick();
    AppHost.run();
    AppHost.screenshot("likes-mutual-emptied");
    assertEquals(0, pictures(likes, R.id.likeEachOtherContainer));
    assertEquals(View.VISIBLE, likes.findViewById(R.id.likes_like_each_other_msg).getVisibility());

    // A second tap on the emptied row must open nothing. There is no fragment tagged faceFragment,
    // and the title still reads the likes title.
    likes.findViewById(R.id.likeEachOtherContainer).performClick();
    AppHost.run();
    assertNull(((LikesActivity) likes).getSupportFragmentManager().findFragmentByTag("faceFragment"));
    assertEquals(likes.getString(R.string.like_likes),
        ((TextView) likes.findViewById(R.id.sam_home_title)).getText().toString());
  }
}
