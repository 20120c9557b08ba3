/*
 * Drives the app's messaging service the way the push service would and follows the results to the
 * server, the notification manager and the opened conversation. deliver builds FCMUtil with an
 * intent, creates and starts it, then calls AppHost.run so that any work the service queued
 * finishes before the test checks anything. The first test covers a new token and one pushed
 * message; the second checks that two senders get two notifications, each leading to its own
 * conversation.
 */
package com.bravario.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.bravario.android.activity.ConversationActivity;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.stubserver.Store;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class FCMUtilTest extends AppTest {

  /** Hands an intent to the app's messaging service as the push service does. */
  private static void deliver(Intent intent) {
    // startCommand passes flags 0 and start id 1, as a first start of the service.
    Robolectric.buildService(FCMUtil.class, intent).create().startCommand(0, 1);
    AppHost.run();
  }

  @Test
  public void theTokenReachesTheServerAndAPushedMessageOpensItsConversation() {
    Context app = RuntimeEnvironment.getApplication();
    Users.create("pia", "secret1", 2, LATITUDE, LONGITUDE);
    Users.create("pat", "secret2", 1, LATITUDE, LONGITUDE);
    AppHost.logIn("pia", "secret1");

    deliver(new Intent(app, FCMUtil.class).setAction("com.google.firebase.messaging.NEW_TOKEN")
        .putExtra("token", "pia-device-token"));
    // The new token must be kept both on the device, in "gcm_prefs" under "regID", and on the
    // server account.
    assertEquals("pia-device-token", app.getSharedPreferences("gcm_prefs", 0).getString("regID", null));
    Store store = AppHost.server().store();
    synchronized (store) {
      assertEquals("pia-device-token", store.account("pia").fcmToken);
    }

    // pat sends the message through the REST API; the JSON answer's "Id" is passed below as
    // "assoc_id", so the push refers to a message that really exists on the server.
    String sent = Users.call("POST", "message/send/pat/pia", "{\"body\":\"Hi Pia\"}", "pat:secret2");
    deliver(new Intent(app, FCMUtil.class).setAction("com.google.firebase.MESSAGING_EVENT")
        .putExtra("from", "1234567890").putExtra("type", "message").putExtra("sender", "pat")
        .putExtra("body", "pat: Hi Pia")
        .putExtra("assoc_id", JsonParser.parseString(sent).getAsJsonObject().get("Id").getAsString()));

    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> posted = shadowOf(manager).getAllNotifications();
    // Exactly one notification: delivering the token posted none.
    assertEquals(1, posted.size());
    assertEquals("pat: Hi Pia", shadowOf(posted.get(0)).getContentText().toString());

    // Tapping it starts the pending intent's task: its top intent is the conversation.
    Intent[] task = shadowOf(posted.get(0).contentIntent).getSavedIntents();
    // The last saved intent is the one at the top of the task, so starting it opens the
    // conversation as a tap would.
    Activity top = AppHost.start(task[task.length - 1]);
    assertTrue(top instanceof ConversationActivity);
    assertEquals("pat", top.getIntent().getStringExtra("interlocutor"));
    // One row, the single message pat sent.
    assertEquals(1, ((ListView) top.findViewById(android.R.id.list)).getCount());
    AppHost.screenshot("push-conversation");
  }

  @Test
  public void twoMessagesFromTwoSendersEachOpenTheirOwnConversation() {
    Context app = RuntimeEnvironment.getApplication();
    Users.create("ida", "secret1", 2, LATITUDE, LONGITUDE);
    Users.create("ian", "secret2", 1, LATITUDE, LONGITUDE);
    Users.create("ike", "secret3", 1, LATITUDE, LONGITUDE);
    AppHost.logIn("ida", "secret1");

    // Each row holds a sender's name, password and message text.
    String[][] senders = {{"ian", "secret2", "Hi Ida"}, {"ike", "secret3", "Dinner tonight?"}};
    for (String[] sender : senders) {
      // The text is put into the JSON unescaped, so a message here must contain no quote or
      // backslash.
      String sent = Users.call("POST", "message/send/" + sender[0] + "/ida",
          "{\"body\":\"" + sender[2] + "\"}", sender[0] + ":" + sender[1]);
      deliver(new Intent(app, FCMUtil.class).setAction("com.google.firebase.MESSAGING_EVENT")
          .putExtra("from", "1234567890").putExtra("type", "message").putExtra("sender", sender[0])
          .putExtra("body", sender[0] + ": " + sender[2])
          .putExtra("assoc_id", JsonParser.parseString(sent).getAsJsonObject().get("Id").getAsString()));
    }

    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> posted = shadowOf(manager).getAllNotifications();
    // Two notifications, one per sender, so the second push did not replace the first.
    assertEquals(2, posted.size());
    for (Notification notification : posted) {
      // The sender is the content text before its first colon, e.g. "ike: Dinner tonight?" gives
      // "ike".
      String sender = shadowOf(notification).getContentText().toString().split(":")[0];
      Intent[] task = shadowOf(notification.contentIntent).getSavedIntents();
      // Each notification's top intent must name the same sender as its text.
      assertEquals(sender, task[task.length - 1].getStringExtra("interlocutor"));
    }
  }
}
