/*
 * Login tests: name and password, a wrong password, the terms prompt surviving pause and resume,
 * and Facebook login and sign-up. GraphShadow is installed for every test here, and the sign-up
 * test gives it a Facebook profile through GraphShadow.profile. Facebook results are built by
 * facebookResult. They are either passed straight to the login screen's onActivityResult or
 * registered with AppHost.answer before the Facebook button is tapped. Each successful path ends
 * with a tap on btn_i_agree, after which HomeActivity must be on top and the Session must hold the
 * expected name.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.data.model.Session;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.GraphShadow;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * GraphShadow replaces behaviour for every test in this class, not only for the Facebook tests.
 */
@Config(shadows = GraphShadow.class)
public class LoginTest extends AppTest {

  @Test
  public void logInWithNameAndPasswordOpensHome() {
    // The account is created with its own coordinates rather than the shared LATITUDE and
    // LONGITUDE. The latitude check below compares the stored value with LATITUDE, within 0.01
    // degrees, to see what the login sent.
    Users.create("anna_login", "secret1", 2, 45.0, -75.0);

    Activity top = AppHost.logIn("anna_login", "secret1");
    AppHost.screenshot("login-home");

    assertTrue(top instanceof HomeActivity);
    assertEquals("anna_login", Session.getInstance().getUsername());
    Store store = AppHost.server().store();
    synchronized (store) {
      // The login carried the device's location (Toronto).
      assertEquals(LATITUDE, store.account("anna_login").lat, 0.01);
    }
  }

  @Test
  public void wrongPasswordShowsTheServersMessage() {
    Users.create("bert_login", "secret1", 1, LATITUDE, LONGITUDE);
    // signIn only submits the form, so run is called next to let the server's refusal arrive
    // before the toast and the session are checked.
    AppHost.signIn("bert_login", "wrong");
    Activity top = AppHost.run();
    AppHost.screenshot("login-wrong-password");

    assertTrue(top instanceof LoginActivity);
    assertEquals("The user name or password is incorrect.", ShadowToast.getTextOfLatestToast());
    assertTrue(!Session.getInstance().isLoggedIn());
  }

  @Test
  public void pauseAndResumeWhileTheTermsAreUnansweredKeepsThemShowing() {
    Users.create("gina_terms", "secret1", 2, LATITUDE, LONGITUDE);
    LoginActivity login = AppHost.signIn("gina_terms", "secret1");
    AppHost.run();
    // Before the test pauses the screen, the terms (safety_layout) must be showing; the pause and
    // resume below then run while the terms are unanswered.
    assertEquals(View.VISIBLE, login.findViewById(R.id.safety_layout).getVisibility());

    // The person glances at another app for a moment (the screen stays visible behind it).
    login.onPause();
    login.onResume();
    Activity top = AppHost.run();

    // The exact class is compared, not instanceof, so a subclass of LoginActivity on top would
    // also fail the test.
    assertEquals(LoginActivity.class, top.getClass());
    assertEquals(View.VISIBLE, login.findViewById(R.id.safety_layout).getVisibility());
  }

  @Test
  public void facebookTokenLogsInTheLinkedMember() throws Exception {
    Users.create("carl_fb", "secret1", 1, LATITUDE, LONGITUDE);
    Store store = AppHost.server().store();
    synchronized (store) {
      // Setting fbid links this account to the Facebook user id that facebookResult puts in the
      // token below. That link is what lets the token log in as carl_fb.
      store.account("carl_fb").fbid = "10001";
    }
    LoginActivity login = (LoginActivity) AppHost.launchApp();

    // The Facebook SDK's own activity returns the signed-in token to the login screen.
    login.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
        Activity.RESULT_OK, facebookResult("10001", "fb-token-1"));
    AppHost.run();
    // Even a Facebook login stops at the terms; agreeing is needed before HomeActivity opens.
    login.findViewById(R.id.btn_i_agree).performClick();
    Activity top = AppHost.run();
    AppHost.screenshot("login-facebook-home");

    assertTrue(top instanceof HomeActivity);
    assertEquals("carl_fb", Session.getInstance().getUsername());
    synchronized (store) {
      assertEquals("fb-token-1", store.account("carl_fb").fbtoken);
    }
  }

  @Test
  public void facebookSignUpOfANewMemberRegistersWithTheFacebookProfile() throws Exception {
    GraphShadow.profile = new JSONObject().put("id", "20002").put("email", "dora@mail.example")
        .put("gender", "female").put("birthday", "07/04/1990");
    LoginActivity login = (LoginActivity) AppHost.launchApp();
    // The result is paired with FacebookActivity before the button tap, so the login the tap
    // starts receives this token for user 20002.
    AppHost.answer(FacebookActivity.class, facebookResult("20002", "fb-token-2"));
    login.findViewById(R.id.a_login_facebook_button).performClick();
    AppHost.run();
    // No member has linked this Facebook account: the app asks for a screen name.
    ((EditText) login.findViewById(R.id.sam_facebook_edit_box_screen_name)).setText("dora_fb");
    login.findViewById(R.id.btn_facebook_screen_name_next).performClick();
    RegistrationActivity form = (RegistrationActivity) AppHost.run();
    assertEquals("dora@mail.example", text(form, R.id.sam_edit_profile_text_email));
    assertEquals("Female", text(form, R.id.sam_edit_gender_txt_view));
    assertEquals("04/07/1990", text(form, R.id.sam_edit_profile_button_birth_date));
    // Picks the first looking-for choice, which is required before registering. The server later
    // records it as interestedIn 1.
    RegistrationTest.pick(form, R.id.sam_edit_looking_for_txt_view, 0);
    AppHost.screenshot("facebook-register-form");
    form.findViewById(R.id.sam_registration_next).performClick();
    AppHost.run();
    login.findViewById(R.id.btn_i_agree).performClick();
    Activity top = AppHost.run();
    AppHost.screenshot("facebook-register-home");

    assertTrue(top instanceof HomeActivity);
    assertEquals("dora_fb", Session.getInstance().getUsername());
    Store store = AppHost.server().store();
    synchronized (store) {
      Store.Account dora = store.account("dora_fb");
      assertEquals("20002", dora.fbid);
      assertEquals("dora@mail.example", dora.email);
      // gender "female" in the Graph profile shows as "Female" on the form and is stored as 2.
      assertEquals(2, dora.intField("gender"));
      assertEquals(1, dora.intField("interestedIn"));
      assertEquals(7, dora.intField("birthMonth"));
    }
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The result intent of the SDK's login activity (LoginFragment) for a granted token. */
  private static Intent facebookResult(String userId, String token) throws Exception {
    // Builds the Intent that the SDK's login activity returns. LoginClient.Request's constructor
    // and LoginClient.Result.createTokenResult are not public, so both are reached by reflection
    // with setAccessible. The Result is put under the extra key the login fragment uses.
    Set<String> permissions = Collections.singleton("email");
    Class<?> requestType = Class.forName("com.facebook.login.LoginClient$Request");
    Constructor<?> newRequest = requestType.getDeclaredConstructor(LoginBehavior.class, Set.class,
        DefaultAudience.class, String.class, String.class, String.class);
    newRequest.setAccessible(true);
    Object request = newRequest.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, permissions,
        DefaultAudience.FRIENDS, "rerequest", "app-id", "auth-id");
    // The token's user id is the Facebook id that the server matches against an account's fbid.
    // The token string is what the server stores as fbtoken.
    AccessToken accessToken = new AccessToken(token, "app-id", userId, permissions, null,
        AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, new Date(), null);
    Method createTokenResult = Class.forName("com.facebook.login.LoginClient$Result")
        .getDeclaredMethod("createTokenResult", requestType, AccessToken.class);
    createTokenResult.setAccessible(true);
    Intent data = new Intent();
    data.putExtra("com.facebook.LoginFragment:Result",
        (android.os.Parcelable) createTokenResult.invoke(null, request, accessToken));
    return data;
  }
}
