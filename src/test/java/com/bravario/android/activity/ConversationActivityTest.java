/*
 * Drives a conversation opened from the messages list. Messages are first put on the server
 * through its API; a click on the first thread opens ConversationActivity, and the store shows the
 * message marked read. The test then attaches a JPEG through the photo chooser's result path,
 * sends text, and checks both the store's newest message and the list. A second test has the
 * sender send ten messages through the API, so that the next send from the app opens the
 * subscription screen and never reaches the store.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.bravario.android.R;
import com.bravario.android.fragments.dialog.PhotoChooserDialogFragment;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

public class ConversationActivityTest extends AppTest {

  @Test
  public void aThreadOpensReadAndAMessageWithAPhotoIsSent() throws Exception {
    Users.create("cora", "secret1", 2, LATITUDE, LONGITUDE);
    Users.create("carl", "secret2", 1, LATITUDE, LONGITUDE);
    // Credentials are passed as name:password, so the message is sent as carl.
    Users.call("POST", "message/send/carl/cora", "{\"body\":\"Hi Cora\"}", "carl:secret2");

    MessagesActivity messages =
        MessagesActivityTest.openMessages((HomeActivity) AppHost.logIn("cora", "secret1"));
    ListView threads = messages.findViewById(android.R.id.list);
    // performItemClick gets row 0's view, position and id, as a tap would supply them.
    threads.performItemClick(threads.getChildAt(0), 0, threads.getItemIdAtPosition(0));
    Activity top = AppHost.run();
    assertTrue(top instanceof ConversationActivity);
    ConversationActivity conversation = (ConversationActivity) top;
    ListView list = conversation.findViewById(android.R.id.list);
    assertEquals(1, list.getCount());
    Store store = AppHost.server().store();
    synchronized (store) {
      // carl's message is the newest in the store; opening the thread marks it read on the server.
      assertTrue(store.messages.get(store.messages.size() - 1).read);
    }

    // The attach button opens the chooser; the gallery hands back a picture.
    conversation.findViewById(R.id.attach_img_button).performClick();
    AppHost.run();
    PhotoChooserDialogFragment chooser = (PhotoChooserDialogFragment)
        conversation.getSupportFragmentManager().findFragmentByTag("imageChoice");
    File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
    // A real 64 by 48 JPEG in one colour is written, so the app has a decodable file to attach.
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xFF3366CC);
    try (FileOutputStream out = new FileOutputStream(picture)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // Hands the chooser the gallery's reply directly: an OK result with the file's URI as data.
    chooser.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    AppHost.run();

    ((EditText) conversation.findViewById(R.id.sam_message_input)).setText("Hello Carl");
    conversation.findViewById(R.id.send_button).performClick();
    AppHost.run();

    synchronized (store) {
      Store.Msg sent = store.messages.get(store.messages.size() - 1);
      assertEquals("cora", sent.sender);
      assertEquals("carl", sent.recipient);
      assertEquals("Hello Carl", sent.body);
      // A photo id on the stored message shows the attachment reached the server with it.
      assertNotNull(sent.photoId);
    }
    // After the send the list holds two messages and the input box is empty.
    assertEquals(2, list.getCount());
    assertEquals("", ((EditText) conversation.findViewById(R.id.sam_message_input)).getText().toString());
    AppHost.screenshot("conversation-sent");
  }

  @Test
  public void aMemberPastTheDailyLimitGetsThePaywall() {
    Users.create("dora", "secret1", 2, LATITUDE, LONGITUDE);
    Users.create("dirk", "secret2", 1, LATITUDE, LONGITUDE);
    Users.call("POST", "message/send/dirk/dora", "{\"body\":\"Hi Dora\"}", "dirk:secret2");
    // Ten messages from dora are already on the server before she logs in.
    for (int i = 0; i < 10; i++) {
      Users.call("POST", "message/send/dora/dirk", "{\"body\":\"Hi " + i + "\"}", "dora:secret1");
    }

    MessagesActivity messages =
        MessagesActivityTest.openMessages((HomeActivity) AppHost.logIn("dora", "secret1"));
    ListView threads = messages.findViewById(android.R.id.list);
    // Opens the only thread, the one with dirk.
    threads.performItemClick(threads.getChildAt(0), 0, threads.getItemIdAtPosition(0));
    Activity conversation = AppHost.run();
    ((EditText) conversation.findViewById(R.id.sam_message_input)).setText("One more");
    conversation.findViewById(R.id.send_button).performClick();
    Activity top = AppHost.run();
    AppHost.screenshot("conversation-limit");

    // The send opens the subscription screen instead of adding a message.
    assertTrue(top instanceof CarouselSubscriptionActivity);
    Store store = AppHost.server().store();
    synchronized (store) {
      // Only the ten API messages from dora are stored; the eleventh from the app never reached
      // the server.
      assertEquals(10, store.messages.stream().filter(m -> m.sender.equals("dora")).count());
    }
  }
}
