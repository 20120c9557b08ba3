/*
 * Tests of a member's own profile and of the photo gallery, plus helpers that other tests reuse.
 * The server side is set up by Users.create and addPhoto, which posts a JPEG as base64. The app
 * side is driven through the home menu, the profile, the gallery grid, the editor and their
 * dialogs. Results are checked on screen and in the stub server's Store, through gallery and
 * account reads. Photos are told apart by solid colours, and middleColor snaps the shown pixel
 * back to a pure colour to absorb JPEG and scaling error.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.support.design.widget.TextInputLayout;

import com.bravario.android.R;

import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

public class OwnProfileTest extends AppTest {

  /** The user's photos that the server holds, in upload order. */
  static List<Store.Photo> gallery(String name) {
    Store store = AppHost.server().store();
    synchronized (store) {
      List<Store.Photo> photos = new ArrayList<>();
      for (Store.Photo photo : store.photos.values()) {
        if (photo.owner.equals(name) && !photo.attachment) {
          photos.add(photo);
        }
      }
      return photos;
    }
  }

  /** The colour at the middle of the profile's photo on the screen, rounded to pure colours. */
  static int shownPhotoColor(ProfileActivity profile) {
    ImageView view = profile.findViewById(R.id.sam_profile_img_profile);
    return middleColor(((BitmapDrawable) view.getDrawable()).getBitmap());
  }

  /** The colour at the middle of a shown bitmap, to the nearest pure one. */
  static int middleColor(Bitmap shown) {
    // Each channel is rounded to 0 or 255 at the threshold 127. For example, a JPEG blue pixel
    // read as (3, 2, 250) becomes (0, 0, 255), which equals Color.BLUE.
    int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    return Color.rgb(Color.red(pixel) > 127 ? 255 : 0, Color.green(pixel) > 127 ? 255 : 0,
        Color.blue(pixel) > 127 ? 255 : 0);
  }

  /** Logs in and opens the own profile from the home menu. */
  static ProfileActivity openOwnProfile(String name) {
    Users.create(name, "secret1", 2, LATITUDE, LONGITUDE);
    HomeActivity home = (HomeActivity) AppHost.logIn(name, "secret1");
    // Calls the home menu's item handler directly with position 8 instead of tapping a row. The
    // cast below holds only while that position opens ProfileActivity.
    home.onItemClick(null, null, 8, 0);
    return (ProfileActivity) AppHost.run();
  }

  /** The device's photo album: an app that answers ACTION_GET_CONTENT image/* with this file. */
  static Uri pickablePhoto(int color) throws IOException {
    ComponentName album = new ComponentName("com.example.album", "com.example.album.Pick");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(album);
    IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    try {
      filter.addDataType("image/*");
    } catch (IntentFilter.MalformedMimeTypeException e) {
      throw new IllegalStateException(e);
    }
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(album, filter);
    Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked-" + color + ".jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return Uri.fromFile(file);
  }

  /** Taps "add photo", picks the album in the chooser, and the album answers with the photo. */
  static void uploadPhoto(ProfileActivity profile, Uri photo) {
    // Clicking the first item of the imageChoice chooser is assumed to be the album, which starts
    // the GET_CONTENT activity checked below.
    profile.showImagePicker(null);
    AppHost.run();
    DialogFragment chooser = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("imageChoice");
    ListView choices = (ListView) chooser.getView();
    choices.performItemClick(choices.getChildAt(0), 0, 0);
    // The album is another app: the device opens it, and it answers with the chosen photo.
    Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
    // Also takes the album start off the application's record of started activities.
    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    // Delivers RESULT_OK with the file's Uri as the album's answer. Running afterwards lets the
    // upload finish before the caller checks anything.
    shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
    AppHost.run();
  }

  @Test
  public void uploadedPhotoBecomesTheProfilePhoto() throws IOException {
    Uri photo = pickablePhoto(Color.BLUE);
    ProfileActivity profile = openOwnProfile("paula");
    uploadPhoto(profile, photo);
    AppHost.screenshot("own-profile-uploaded");
    assertEquals(Color.BLUE, shownPhotoColor(profile));
    List<Store.Photo> gallery = gallery("paula");
    assertEquals(1, gallery.size());
    // The only photo uploaded becomes primary, with no separate step.
    assertTrue(gallery.get(0).primary);
  }

  /** The user's other phone uploads a photo of one colour. */
  static void addPhoto(String name, int color, boolean primary) {
    Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    JsonObject body = new JsonObject();
    body.addProperty("name", name);
    body.addProperty("desc", "");
    body.addProperty("data", Base64.getEncoder().encodeToString(jpeg.toByteArray()));
    body.addProperty("isPrimary", primary);
    // Posted without credentials, so the photo is stored directly, as if from another device. 64
    // by 64 is enough because only the middle pixel's colour is checked.
    Users.call("POST", "photo/add/" + name, body.toString(), null);
  }

  /** Own profile with a red primary photo and a green and a blue one; its gallery opened. */
  static ImageGalleryActivity openGallery(String name) {
    Users.create(name, "secret1", 2, LATITUDE, LONGITUDE);
    // The order is red, green, blue. gallery() returns them in that order, and the gallery grid is
    // expected to show them the same way at positions 0, 1 and 2.
    addPhoto(name, Color.RED, true);
    addPhoto(name, Color.GREEN, false);
    addPhoto(name, Color.BLUE, false);
    HomeActivity home = (HomeActivity) AppHost.logIn(name, "secret1");
    home.onItemClick(null, null, 8, 0);
    ProfileActivity profile = (ProfileActivity) AppHost.run();
    profile.findViewById(R.id.sam_profile_img_profile).performClick();
    return (ImageGalleryActivity) AppHost.run();
  }

  /** Taps the grid's photo at this position, which opens it large. */
  static void openPhoto(ImageGalleryActivity gallery, int position) {
    GridView grid = gallery.findViewById(R.id.sam_image_gallery_grid);
    // The item id passed is the position itself.
    grid.performItemClick(grid.getChildAt(position), position, position);
    AppHost.run();
  }

  @Test
  public void galleryPhotoSetAsPrimaryShowsOnTheProfile() {
    ImageGalleryActivity gallery = openGallery("rita");
    AppHost.screenshot("own-gallery");
    assertEquals(3, ((GridView) gallery.findViewById(R.id.sam_image_gallery_grid)).getCount());
    // Position 1 is the green photo, so after it is set as primary the profile must show green.
    // The server must then hold index 1 as primary and index 0, the former red primary, as not
    // primary.
    openPhoto(gallery, 1);
    shadowOf(gallery).clickMenuItem(R.id.sam_image_gallery_menu_set_primary);
    ProfileActivity profile = (ProfileActivity) AppHost.run();
    AppHost.screenshot("own-profile-new-primary");
    assertEquals(Color.GREEN, shownPhotoColor(profile));
    List<Store.Photo> photos = gallery("rita");
    assertTrue(photos.get(1).primary);
    assertFalse(photos.get(0).primary);
  }

  @Test
  public void deletedGalleryPhotoLeavesTheGalleryAndTheServer() {
    ImageGalleryActivity gallery = openGallery("sara");
    // The primary photo may not be deleted; the one opened after it may.
    openPhoto(gallery, 0);
    // Position 0 is the primary red photo, whose delete item must be disabled. Position 2 is the
    // blue one, which may be deleted.
    assertFalse(deleteItem(gallery).isEnabled());
    gallery.onBackPressed();
    openPhoto(gallery, 2);
    assertTrue(deleteItem(gallery).isEnabled());
    shadowOf(gallery).clickMenuItem(R.id.sam_image_gallery_menu_delete);
    // Deleting asks for confirmation, and the positive button confirms it. The count then drops
    // from 3 to 2, both in the grid and on the server.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHost.run();
    AppHost.screenshot("own-gallery-deleted");
    assertEquals(2, ((GridView) gallery.findViewById(R.id.sam_image_gallery_grid)).getCount());
    assertEquals(2, gallery("sara").size());
  }

  /** The gallery's Delete item, as its action bar shows it. */
  private static MenuItem deleteItem(ImageGalleryActivity gallery) {
    try {
      // deleteItem is a private field of ImageGalleryActivity, read by reflection. Any reflection
      // failure is rethrown unchecked so that the test fails.
      java.lang.reflect.Field item = ImageGalleryActivity.class.getDeclaredField("deleteItem");
      item.setAccessible(true);
      return (MenuItem) item.get(gallery);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The own profile's editor, opened from the profile's edit button. */
  static EditProfileActivity openEditor(String name) {
    ProfileActivity profile = openOwnProfile(name);
    profile.openEditProfile(null);
    return (EditProfileActivity) AppHost.run();
  }

  /** Goes back from the editor and answers its save prompt with yes. */
  static Activity saveAndLeave(EditProfileActivity edit) {
    // Going back from the editor opens a save prompt, and run lets it appear before its positive
    // button is pressed. The screen returned is whatever ends on top, which is the editor itself
    // when the save is refused.
    edit.onBackPressed();
    AppHost.run();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return AppHost.run();
  }

  /** Whether a text view under this view shows the text. */
  static boolean shows(View view, String text) {
    // Unlike ListScreens.texts, this search ignores visibility, so a hidden text view that shows
    // the text also counts.
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return true;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      if (shows(((ViewGroup) view).getChildAt(i), text)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void changedAnswerIsSavedAfterTheDeviceTurns() {
    openEditor("edna");
    // The device is turned before any edit, so every change is made on the recreated editor that
    // rotate returns.
    EditProfileActivity edit = (EditProfileActivity) AppHost.rotate();
    edit.findViewById(R.id.sam_edit_looking_for_txt_view).performClick();
    RecyclerView choices = AppHost.run().findViewById(R.id.sam_registration_common_recyclerview);
    // Choosing position 1 of the looking-for list is what the server records as interestedIn 2.
    choices.findViewHolderForAdapterPosition(1).itemView.performClick();
    AppHost.run();
    edit.findViewById(R.id.sam_edit_profile_txt_view_birth_date).performClick();
    AppHost.run();
    // The birth date prompt is a DialogFragment tagged birthDatePrompt. Its date picker is set
    // directly and its Set button is then pressed, so the year 1988 reaches the saved profile.
    View picker = ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("birthDatePrompt")).getView();
    ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(1988, Calendar.MARCH, 4);
    picker.findViewById(R.id.btnSet).performClick();
    AppHost.run();
    // The answers sit in the first child of the answers container. The field is found by its
    // tag_profile_key tag, not by its position.
    ViewGroup answers = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.sam_edit_profile_answers_container)).getChildAt(0);
    for (int i = 0; i < answers.getChildCount(); i++) {
      if ("about_me".equals(answers.getChildAt(i).getTag(R.id.tag_profile_key))) {
        ((TextInputLayout) answers.getChildAt(i)).getEditText().setText("Hiking and tea");
      }
    }
    AppHost.screenshot("own-profile-edit");
    ProfileActivity profile = (ProfileActivity) saveAndLeave(edit);
    AppHost.screenshot("own-profile-edited");
    assertTrue(shows(profile.getWindow().getDecorView(), "Hiking and tea"));
    Store.Account saved = AppHost.server().store().account("edna");
    assertEquals("Hiking and tea", saved.profile.getAsJsonObject("profileAnswers").get("40").getAsString());
    assertEquals(2, saved.interestedIn());
    assertEquals(1988, saved.profile.get("birthYear").getAsInt());
  }

  @Test
  public void confirmationWithoutPasswordIsRefused() {
    EditProfileActivity edit = openEditor("olga");
    ((EditText) edit.findViewById(R.id.sam_edit_profile_text_email)).setText("olga@new.example");
    EditText confirm = edit.findViewById(R.id.sam_edit_profile_text_password_confirm);
    // Only the confirmation field is filled, so the save must be refused. The editor stays on top,
    // shows the passwords-incorrect error, and leaves the email and password on the server as they
    // were when the account was created.
    confirm.setText("secret2");
    assertTrue(saveAndLeave(edit) == edit);
    AppHost.screenshot("own-profile-edit-refused");
    assertEquals(edit.getString(R.string.sam_registration_passwords_incorrect), confirm.getError().toString());
    assertEquals("olga@mail.example", AppHost.server().store().account("olga").email);
    assertEquals("secret1", AppHost.server().store().account("olga").password);
  }

  @Test
  public void anotherUsersPhotoIsReportedFromTheGallery() {
    Users.create("uma", "secret1", 2, LATITUDE, LONGITUDE);
    addPhoto("uma", Color.RED, true);
    addPhoto("uma", Color.GREEN, false);
    Users.create("vera", "secret1", 1, LATITUDE, LONGITUDE);
    Activity rooms = ListScreens.openFromHome(AppHost.logIn("vera", "secret1"), R.string.sam_mingle_room_list_title);
    // Tapping uma's row in the rooms list opens her profile. Tapping the profile image then opens
    // her gallery, where position 1 is the green photo.
    ListScreens.tapRow(rooms, "uma").findViewById(R.id.sam_profile_img_profile).performClick();
    ImageGalleryActivity gallery = (ImageGalleryActivity) AppHost.run();
    openPhoto(gallery, 1);
    shadowOf(gallery).clickMenuItem(R.id.sam_image_gallery_menu_report);
    ReportComposeActivity report = (ReportComposeActivity) AppHost.run();
    ((EditText) report.findViewById(R.id.sam_compose_body)).setText("Not her photo");
    AppHost.screenshot("gallery-report-photo");
    shadowOf(report).clickMenuItem(R.id.sam_report_compose_action_send);
    AppHost.run();
    // The report under test is the last one in the store's list. Its photo id must match uma's
    // second gallery photo, the one opened at position 1.
    Store.Report sent = AppHost.server().store().reports.get(AppHost.server().store().reports.size() - 1);
    assertEquals("uma", sent.target());
    assertEquals(gallery("uma").get(1).id, sent.photoId().intValue());
    assertEquals("Not her photo", sent.text());
  }
}
