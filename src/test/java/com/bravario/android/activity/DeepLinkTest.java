/*
 * Checks that web links of the site, handed to the app as view intents while a user is logged in,
 * open the matching screens: a profile by uid, a conversation by uid, and settings from the
 * unsubscribe link. Each screen is started through AppHost and screenshotted, then backed out of
 * to confirm that home lies beneath it.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;

import org.junit.Test;

public class DeepLinkTest extends AppTest {

  @Test
  public void webLinksOpenTheProfileTheConversationAndTheSettings() {
    Users.create("dora_link", "secret1", 2, LATITUDE, LONGITUDE);
    // dave_link lives a short way north of dora_link.
    Users.create("dave_link", "secret1", 1, LATITUDE + 0.01, LONGITUDE);
    // Logging in first makes the links open screens for a logged-in user.
    AppHost.logIn("dora_link", "secret1");

    Activity profile = open("https://datingapp.example/MLPShowUser.aspx?uid=dave_link", "link-profile");
    assertTrue(profile instanceof ActToFragActivity);
    // The first argument prints all the screen's texts if the name is missing.
    assertTrue(ListScreens.texts(profile.getWindow().getDecorView()).toString(),
        ListScreens.texts(profile.getWindow().getDecorView()).contains("dave_link"));
    assertTrue(back(profile) instanceof HomeActivity);

    // This link uses the www host and a mobile path, and still opens the conversation.
    Activity conversation = open("https://www.datingapp.example/mobile/MLPShowMessage.aspx?uid=dave_link",
        "link-conversation");
    assertTrue(conversation instanceof ConversationActivity);
    assertTrue(back(conversation) instanceof HomeActivity);
    Activity settings = open("http://datingapp.example/Unsubscribe.aspx?id=1", "link-settings");
    assertTrue(settings instanceof SettingsActivity);
    assertTrue(back(settings) instanceof HomeActivity);
  }

  /** Opens the link as the browser hands it to the app; returns the screen it opened. */
  private static Activity open(String link, String screenshot) {
    // AppHost.start sends the intent as a browser would and returns the activity on top once it
    // has run.
    Activity top = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    AppHost.screenshot(screenshot);
    return top;
  }

  /** Back from the screen the link opened leaves no blank screen: it returns to where the user was. */
  private static Activity back(Activity screen) {
    // Pressing back, then running the looper, shows what sits under the link's screen.
    screen.onBackPressed();
    return AppHost.run();
  }
}
