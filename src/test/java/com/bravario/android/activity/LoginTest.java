package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bravario.android.R;
import com.bravario.android.data.model.Session;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

public class LoginTest extends AppTest {

  @Test
  public void logInWithNameAndPasswordOpensHome() {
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
    LoginActivity login = (LoginActivity) AppHost.launchApp();
    login.onLoginClicked(null);
    AppHost.run();
    ((EditText) login.findViewById(R.id.sam__login_edit_username)).setText("bert_login");
    ((EditText) login.findViewById(R.id.sam__login_edit_password)).setText("wrong");
    login.findViewById(R.id.btn_login_sign_in).performClick();
    Activity top = AppHost.run();
    AppHost.screenshot("login-wrong-password");

    assertTrue(top instanceof LoginActivity);
    assertEquals("The user name or password is incorrect.", ShadowToast.getTextOfLatestToast());
    assertTrue(!Session.getInstance().isLoggedIn());
  }

  @Test
  public void facebookTokenLogsInTheLinkedMember() throws Exception {
    Users.create("carl_fb", "secret1", 1, LATITUDE, LONGITUDE);
    Store store = AppHost.server().store();
    synchronized (store) {
      store.account("carl_fb").fbid = "10001";
    }
    LoginActivity login = (LoginActivity) AppHost.launchApp();

    // The Facebook SDK's own activity returns the signed-in token to the login screen.
    login.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
        Activity.RESULT_OK, facebookResult("10001", "fb-token-1"));
    AppHost.run();
    login.findViewById(R.id.btn_i_agree).performClick();
    Activity top = AppHost.run();
    AppHost.screenshot("login-facebook-home");

    assertTrue(top instanceof HomeActivity);
    assertEquals("carl_fb", Session.getInstance().getUsername());
    synchronized (store) {
      assertEquals("fb-token-1", store.account("carl_fb").fbtoken);
    }
  }

  /** The result intent of the SDK's login activity (LoginFragment) for a granted token. */
  private static Intent facebookResult(String userId, String token) throws Exception {
    Set<String> permissions = Collections.singleton("email");
    Class<?> requestType = Class.forName("com.facebook.login.LoginClient$Request");
    Constructor<?> newRequest = requestType.getDeclaredConstructor(LoginBehavior.class, Set.class,
        DefaultAudience.class, String.class, String.class, String.class);
    newRequest.setAccessible(true);
    Object request = newRequest.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, permissions,
        DefaultAudience.FRIENDS, "rerequest", "app-id", "auth-id");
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
