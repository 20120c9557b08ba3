/*
 * Checks the app's own pages by driving it under Robolectric against the stub server: the terms
 * and privacy links on the login screen, the FAQ, feedback and the rate nag. Each step taps a
 * view, lets AppHost.run bring the next screen to the top, then checks that activity, the URL its
 * WebView last loaded, or the intents the app sent out of itself. Order matters: each page is
 * finished and the looper run before the next tap, so the screen underneath is on top again.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The app's own pages: terms and privacy from the login screen, the FAQ, feedback, the rate nag. */
public class AppPagesTest extends AppTest {

  /**
   * Every user these tests create gets this password, and logIn must be given the same value.
   */
  private static final String PASSWORD = "secret12";

  /** Taps the login screen's link span that covers this text; returns the page it opens. */
  private static Activity tapLink(Activity login, String text) {
    TextView terms = login.findViewById(R.id.agree_terms_login_text);
    Spanned spanned = (Spanned) terms.getText();
    // indexOf finds the first place the link text occurs; if the text is missing, start is -1 and
    // the span lookup has nothing at index 0, so the test fails there.
    int start = spanned.toString().indexOf(text);
    // The span's own onClick is called with the TextView, as a tap on that stretch of text would
    // call it.
    spanned.getSpans(start, start + text.length(), ClickableSpan.class)[0].onClick(terms);
    // Running the looper lets the started page come up; run returns the activity now on top.
    return AppHost.run();
  }

  @Test
  public void termsPrivacyFaqAndFeedbackOpenTheirPages() {
    // With no one logged in, the launched app shows the login screen that holds the agreement
    // links.
    Activity login = AppHost.launchApp();
    Activity terms = tapLink(login, "Terms of Use");
    assertTrue(terms instanceof WebActivity);
    assertEquals("http://www.dating-app.example/ContentPage_id_4.aspx",
        shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
    // Finishing the terms page and running puts the login screen back on top before the privacy
    // link is tapped.
    terms.finish();
    AppHost.run();
    Activity privacy = tapLink(login, "Privacy Policy");
    assertEquals("https://www.dating-app.example/ContentPage_id_5.aspx",
        shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
    privacy.finish();

    Users.create("pgann", PASSWORD, 2, LATITUDE, LONGITUDE);
    Activity home = AppHost.logIn("pgann", PASSWORD);
    Activity faq = ListScreens.openFromHome(home, R.string.faq);
    AppHost.screenshot("faq");
    ExpandableListView questions = faq.findViewById(R.id.expListView);
    // Each question in the resource array becomes one group of the expandable list.
    assertEquals(faq.getResources().getStringArray(R.array.faq_questions).length,
        questions.getExpandableListAdapter().getGroupCount());
    // Group 1's only child is the second answer, so questions and answers are paired by index.
    assertEquals(faq.getResources().getStringArray(R.array.faq_answers)[1],
        questions.getExpandableListAdapter().getChild(1, 0));
    faq.finish();
    AppHost.run();

    ListScreens.openFromHome(home, R.string.home_menu_feedback);
    List<Intent> outside = AppHost.outside();
    // The last intent that left the app carries the mail intent in its EXTRA_INTENT extra.
    Intent mail = outside.get(outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    // The recipient comes from a string resource and is sent as a one-element array.
    assertArrayEquals(new String[] {home.getString(R.string.sam_feedback_target)},
        mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
  }

  @Test
  public void aWinkMakesTheNextScreenAskForARatingThatOpensTheStore() {
    // Two users a short way apart, so rnbea shows in rnadam's mingle room.
    Users.create("rnadam", PASSWORD, 1, LATITUDE, LONGITUDE);
    Users.create("rnbea", PASSWORD, 2, LATITUDE + 0.01, LONGITUDE);
    Activity home = AppHost.logIn("rnadam", PASSWORD);
    Activity list = ListScreens.openFromHome(home, R.string.sam_mingle_room_list_title);
    Activity profile = ListScreens.tapRow(list, "rnbea");
    profile.findViewById(R.id.sam_profile_send_wink).performClick();
    AppHost.run();
    // A quarter of an hour later, when the first delay the login set for the nag is over.
    home.getSharedPreferences("SAM_RateNagState", Activity.MODE_PRIVATE).edit().putLong("rateNagTime", 0).commit();
    // Closing the profile and the list leaves home on top again.
    profile.finish();
    list.finish();
    AppHost.run();

    assertTrue(ListScreens.openFromHome(home, R.string.faq) instanceof FAQActivity);
    // The nag comes up only after a delay; running the clock 31 seconds past the FAQ's opening
    // brings RateAppActivity to the top.
    Activity rate = AppHost.run(Duration.ofSeconds(31));
    AppHost.screenshot("rate-nag");
    assertTrue(rate instanceof RateAppActivity);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The positive button closes the rate screen, so the FAQ is on top again, and sends a store
    // intent out of the app.
    assertTrue(AppHost.run() instanceof FAQActivity);
    List<Intent> outside = AppHost.outside();
    // The store intent names the app's own package.
    assertEquals("market://details?id=com.bravario.android", outside.get(outside.size() - 1).getDataString());
  }
}

