/*
 * Exercises another user's profile, shown by FaceFragment in ActToFragActivity and reached by
 * tapping a row of the mingle room from home. The tests seed users and photos on the stub server,
 * use the profile's buttons and its more pop-up menu, and then, holding the store's monitor, read
 * the views, winks, hot list, blocks and reports it recorded. The helpers keep the order each
 * action needs: click, find the latest pop-up or dialog, act, then run until the app is quiet and
 * take the top activity.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.bravario.android.R;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Another user's profile (FaceFragment in ActToFragActivity), opened from the mingle room on home, and its actions. */
public class FaceFragmentTest extends AppTest {

  /**
   * Every user these tests create gets this password.
   */
  private static final String PASSWORD = "secret12";

  /** Me, a man, and the other, a woman nearby. */
  private static void create(String me, String other) {
    Users.create(me, PASSWORD, 1, LATITUDE, LONGITUDE);
    // The other user is 0.01 degrees of latitude north, about 1.1 km, so they show as nearby.
    Users.create(other, PASSWORD, 2, LATITUDE + 0.01, LONGITUDE);
  }

  /** Opens the mingle room from home and taps the other's row. */
  private static ActToFragActivity openProfile(Activity home, String other) {
    Activity list = ListScreens.openFromHome(home, R.string.sam_mingle_room_list_title);
    // The cast fails if the tap opens anything but the profile screen.
    return (ActToFragActivity) ListScreens.tapRow(list, other);
  }

  /** Taps the profile's "more" button, then the pop-up item; runs until quiet. */
  private static Activity more(Activity profile, int itemId) {
    profile.findViewById(R.id.sam_profile_more).performClick();
    // The latest pop-up menu is the one the click on the more button just showed.
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // The item must be visible, so a hidden item fails the test before it could be clicked.
    assertTrue(popup.getMenu().findItem(itemId).isVisible());
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    return AppHost.run();
  }

  /**
   * The server's store; callers lock it before reading.
   */
  private static Store store() {
    return AppHost.server().store();
  }

  @Test
  public void profileShowsTheUsersDataAndPhotosAndTheServerRecordsTheView() {
    create("fvadam", "fvbea");
    // Three photos in red, green and blue; only the red one is added with the flag true, and the
    // main image is then expected to be red.
    OwnProfileTest.addPhoto("fvbea", Color.RED, true);
    OwnProfileTest.addPhoto("fvbea", Color.GREEN, false);
    OwnProfileTest.addPhoto("fvbea", Color.BLUE, false);
    ActToFragActivity profile = openProfile(AppHost.logIn("fvadam", PASSWORD), "fvbea");
    AppHost.screenshot("face-profile");
    List<String> texts = ListScreens.texts(profile.findViewById(R.id.id_solo_fragment));
    assertTrue(texts.toString(), texts.contains("fvbea"));
    assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d\\d, Toronto.*")));
    assertTrue(texts.toString(), texts.contains("2"));
    ImageView photo = profile.findViewById(R.id.sam_profile_img_profile);
    Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
    // Reads the centre pixel's red channel: above 127 it counts as 255, so the red photo passes
    // and a green or blue one gives 0.
    assertEquals(255, Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 127 ? 255 : 0);

    photo.performClick();
    Activity gallery = AppHost.run();
    AppHost.screenshot("face-gallery");
    assertTrue(gallery instanceof ImageGalleryActivity);
    // The gallery grid holds all three photos.
    assertEquals(3, ((GridView) gallery.findViewById(R.id.sam_image_gallery_grid)).getCount());
    synchronized (store()) {
      // Opening the profile once records exactly one view from fvadam of fvbea.
      assertEquals(1, store().views.stream().filter(v -> v.viewer().equals("fvadam") && v.target().equals("fvbea")).count());
    }
  }

  @Test
  public void winkHotListAndBlockReachTheServerAndAManRightAfterLoginMayNotMessage() {
    create("fwadam", "fwbea");
    ActToFragActivity profile = openProfile(AppHost.logIn("fwadam", PASSWORD), "fwbea");
    profile.findViewById(R.id.sam_profile_send_wink).performClick();
    AppHost.run();
    // A wink that reaches the server shows the success toast.
    assertEquals(profile.getString(R.string.sam_compose_sending_success), ShadowToast.getTextOfLatestToast());
    profile.findViewById(R.id.sam_profile_send_message).performClick();
    // Right after login this man cannot message: the profile stays on top and a dialog with the
    // benefit view is shown.
    assertEquals(profile, AppHost.run());
    assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sam__dialog_msg_plus_benefit).isShown());
    // Dismissing the dialog lets the pop-up actions run on the profile.
    ShadowDialog.getLatestDialog().dismiss();
    more(profile, R.id.sam_profile_menu_hotlist);
    more(profile, R.id.sam_profile_menu_block);
    synchronized (store()) {
      // Among fwadam's messages to fwbea, those with winkType of 0 or more are counted as winks;
      // there must be exactly one.
      assertEquals(1, store().messages.stream().filter(m -> m.sender.equals("fwadam") && m.recipient.equals("fwbea") && m.winkType >= 0).count());
      assertEquals(List.of("fwbea"), List.copyOf(store().account("fwadam").hot));
      assertEquals(List.of("fwbea"), List.copyOf(store().account("fwadam").blocks));
    }
  }

  @Test
  public void reportMessageAndLocateOpenTheirScreens() {
    // A woman, who may always message.
    Users.create("freve", PASSWORD, 2, LATITUDE, LONGITUDE);
    // frbob is the profile freve will open, a short way north of her.
    Users.create("frbob", PASSWORD, 1, LATITUDE + 0.01, LONGITUDE);
    AppHost.logIn("freve", PASSWORD);
    // The app starts again logged in: its start loads the own profile.
    ActToFragActivity profile = openProfile(AppHost.launchApp(), "frbob");
    // The report item opens the report compose screen.
    Activity report = more(profile, R.id.sam_profile_menu_report);
    assertTrue(report instanceof ReportComposeActivity);
    ((EditText) report.findViewById(R.id.sam_compose_body)).setText("Rude messages");
    AppHost.screenshot("face-report");
    // Sends through the options item with the send id, as the action bar's send item would.
    report.onOptionsItemSelected(new RoboMenuItem(R.id.sam_report_compose_action_send));
    // After the send the report screen closes, the profile is back on top and the success toast
    // shows.
    assertEquals(profile, AppHost.run());
    assertEquals(profile.getString(R.string.sam_report_sending_success), ShadowToast.getTextOfLatestToast());
    synchronized (store()) {
      // Exactly one report with this reporter, target and text is stored.
      assertEquals(1, store().reports.stream().filter(r -> r.reporter().equals("freve") && r.target().equals("frbob")
          && r.text().equals("Rude messages")).count());
    }

    // The same button that showed a dialog to the man in the earlier test opens a conversation for
    // this user.
    profile.findViewById(R.id.sam_profile_send_message).performClick();
    Activity conversation = AppHost.run();
    AppHost.screenshot("face-message");
    assertTrue(conversation instanceof ConversationActivity);
    // The conversation is opened for frbob, named in the interlocutor extra.
    assertEquals("frbob", conversation.getIntent().getStringExtra("interlocutor"));
    conversation.finish();
    // Closing the conversation returns to the profile.
    assertEquals(profile, AppHost.run());

    // The locate item opens the map screen, SamActivity.
    Activity map = more(profile, R.id.sam_profile_menu_locate);
    assertTrue(map instanceof SamActivity);
    // The map is started with mode extra 2 and the other user's name as targetName.
    assertEquals(2, map.getIntent().getIntExtra("mode", -1));
    assertEquals("frbob", map.getIntent().getStringExtra("targetName"));
  }
}
