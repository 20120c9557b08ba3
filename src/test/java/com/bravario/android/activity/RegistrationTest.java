/*
 * Drives sign-up and the forgot-password dialog through the app's own screens, using
 * `AppHost.run()` to let pending work finish and treating the activity it returns as the screen
 * now on top. Each test checks the outcome twice: on screen (the top activity, the dialog's state,
 * the latest toast) and in the server's `Store`, which is read inside `synchronized (store)`.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.bravario.android.R;
import com.bravario.android.data.model.Session;
import com.bravario.android.fragments.dialog.ForgotDialogFragment;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Inherits `LATITUDE` and `LONGITUDE` from `AppTest`; they are the point where `Users.create` puts
 * the accounts it makes.
 */
public class RegistrationTest extends AppTest {

  @Test
  public void registerThenLogInAutomatically() {
    LoginActivity login = AppHost.openLoginForm();
    login.findViewById(R.id.tv_btn_login_sign_up).performClick();
    // Sign-up opens from the login form's link, and the cast holds only if the screen that `run()`
    // returns is the registration form.
    RegistrationActivity form = (RegistrationActivity) AppHost.run();
    type(form, R.id.sam_edit_profile_text_name, "erin_new");
    type(form, R.id.sam_edit_profile_text_email, "erin@mail.example");
    type(form, R.id.sam_edit_profile_text_password, "secret1");
    type(form, R.id.sam_edit_profile_text_password_confirm, "secret1");
    // Row indexes count from zero, so this taps the second row of the gender picker and the first
    // row of the looking-for picker.
    pick(form, R.id.sam_edit_gender_txt_view, 1);
    pick(form, R.id.sam_edit_looking_for_txt_view, 0);
    AppHost.screenshot("register-form");
    form.findViewById(R.id.sam_registration_next).performClick();
    AppHost.run();
    AppHost.screenshot("register-answers");
    // The same next button on the form is clicked for each step, with `run()` in between so the
    // previous step finishes before the next click.
    form.findViewById(R.id.sam_registration_next).performClick();
    AppHost.run();
    login.findViewById(R.id.btn_i_agree).performClick();
    // After the agreement button, the test expects `HomeActivity` on top and the session already
    // holding the new name, with no second visit to the login form.
    Activity top = AppHost.run();
    AppHost.screenshot("register-home");

    assertTrue(top instanceof HomeActivity);
    assertEquals("erin_new", Session.getInstance().getUsername());
    Store store = AppHost.server().store();
    synchronized (store) {
      assertEquals("secret1", store.account("erin_new").password);
      assertEquals("erin@mail.example", store.account("erin_new").email);
    }
  }

  @Test
  public void forgotPasswordChecksTheEmailThenShowsTheServersAnswer() {
    Users.create("fred_forgot", "secret1", 1, LATITUDE, LONGITUDE);
    LoginActivity login = AppHost.openLoginForm();
    login.findViewById(R.id.tv_btn_forgot_password).performClick();
    AppHost.run();
    // The dialog is found through the fragment tag `forgotDialogue`, so that tag must match
    // whatever the login screen uses when it shows the fragment.
    AlertDialog dialog = (AlertDialog) ((ForgotDialogFragment) login.getSupportFragmentManager()
        .findFragmentByTag("forgotDialogue")).getDialog();
    ((EditText) dialog.findViewById(R.id.sam_forgot_username)).setText("fred_forgot");

    // An empty e-mail stays in the dialog with the field's error.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.run();
    assertTrue(dialog.isShowing());
    assertNotNull(((EditText) dialog.findViewById(R.id.sam_forgot_email)).getError());
    // A null latest toast shows that the empty e-mail was stopped before any server answer could
    // be shown.
    assertNull(ShadowToast.getTextOfLatestToast());

    ((EditText) dialog.findViewById(R.id.sam_forgot_email)).setText("fred_forgot@mail.example");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.run();
    AppHost.screenshot("forgot-sent");

    assertTrue(!dialog.isShowing());
    assertEquals("We have sent instructions for resetting your password to fred_forgot@mail.example.",
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void forgotPasswordDialogStaysOpenWhenTheDeviceTurns() {
    LoginActivity login = AppHost.openLoginForm();
    login.findViewById(R.id.tv_btn_forgot_password).performClick();
    AppHost.run();

    // `rotate()` returns the recreated `LoginActivity`, so the dialog is looked up through the new
    // instance's fragment manager, which must have restored the tagged fragment.
    LoginActivity turned = (LoginActivity) AppHost.rotate();
    AppHost.screenshot("forgot-rotated");

    AlertDialog dialog = (AlertDialog) ((ForgotDialogFragment) turned.getSupportFragmentManager()
        .findFragmentByTag("forgotDialogue")).getDialog();
    assertTrue(dialog.isShowing());
    assertNotNull(dialog.findViewById(R.id.sam_forgot_email));
  }

  /**
   * Replaces the field's text directly; an id that is missing or is not an `EditText` throws here.
   */
  private static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  /** Opens the form's picker for a field and taps one of its rows. */
  static void pick(Activity form, int field, int row) {
    form.findViewById(field).performClick();
    Activity picker = AppHost.run();
    RecyclerView list = picker.findViewById(R.id.sam_registration_common_recyclerview);
    // `findViewHolderForAdapterPosition` returns null for a row that has not been laid out, so a
    // row beyond the visible ones ends in a `NullPointerException`.
    list.findViewHolderForAdapterPosition(row).itemView.performClick();
    AppHost.run();
  }
}
