/*
 * Tests of the Messages thread list. They cover avatars that load after a row is drawn, search
 * filtering, and hiding threads through the list's multi-choice action mode. The static helpers
 * are shared with other tests. openMessages opens the screen from the home menu, and positionOf
 * finds a thread's row by reading the cursor behind it. avatarColor reads the photo behind a row's
 * avatar by reflection, and openThreadFromRedSender sets up one thread from a sender with a red
 * photo. The stub server gets messages and photos through Users.call and OwnProfileTest.addPhoto
 * before the member logs in.
 */
package com.bravario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ActionMode;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.bravario.android.R;
import com.bravario.android.component.RoundedDrawable;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;
import com.bravario.android.util.AvatarLoader;
import com.bravario.stubserver.Store;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class MessagesActivityTest extends AppTest {

  /** Opens the home menu's Messages row as a person taps it. */
  static MessagesActivity openMessages(HomeActivity home) {
    Activity top = ListScreens.openFromHome(home, R.string.sam_messages_title);
    assertTrue(top instanceof MessagesActivity);
    return (MessagesActivity) top;
  }

  /**
   * Scans the adapter's items, not only the visible child views, and compares the cursor's
   * interlocutor column. It returns -1 when no thread has that interlocutor.
   */
  static int positionOf(ListView list, String interlocutor) {
    for (int i = 0; i < list.getCount(); i++) {
      Cursor row = (Cursor) list.getItemAtPosition(i);
      if (interlocutor.equals(row.getString(row.getColumnIndex("interlocutor")))) {
        return i;
      }
    }
    return -1;
  }

  /** The colour of the photo that a row's avatar shows, or 0 while it shows a placeholder. */
  static int avatarColor(ImageView avatar) {
    // The placeholder result 0 can never clash with a photo: middleColor always returns a colour
    // with full alpha, and 0 has zero alpha.
    if (!(avatar.getDrawable() instanceof RoundedDrawable)) {
      return 0;
    }
    // RoundedDrawable keeps its bitmap in a private field named bitmap, so it is read by
    // reflection.
    Bitmap shown = ReflectionHelpers.getField(avatar.getDrawable(), "bitmap");
    return OwnProfileTest.middleColor(shown);
  }

  /** The user's Messages, with one thread from a sender whose photo is red. */
  static MessagesActivity openThreadFromRedSender(String name, String sender) {
    Users.create(name, "secret1", 2, LATITUDE, LONGITUDE);
    Users.create(sender, "secret2", 1, LATITUDE, LONGITUDE);
    OwnProfileTest.addPhoto(sender, Color.RED, true);
    // Sending the message creates the thread before the recipient logs in. The thread list then
    // has exactly one row, whose avatar should turn red.
    Users.call("POST", "message/send/" + sender + "/" + name, "{\"body\":\"Hi\"}", sender + ":secret2");
    return openMessages((HomeActivity) AppHost.logIn(name, "secret1"));
  }

  @Test
  public void aThreadShowsItsInterlocutorsPhotoOnceTheirProfileArrives() {
    ListView list = openThreadFromRedSender("ria", "rex").findViewById(android.R.id.list);

    // Rex's profile was not stored when the row was first drawn; it arrived afterwards.
    assertEquals(Color.RED, avatarColor(list.getChildAt(0).findViewById(R.id.sam_message_avatar)));
  }

  @Test
  public void aRowBoundAgainToAStoredProfileKeepsItsPhotoWhenTheEarlierProfileArrives() {
    Users.create("sue", "secret3", 2, LATITUDE, LONGITUDE);
    OwnProfileTest.addPhoto("sue", Color.BLUE, true);
    MessagesActivity messages = openThreadFromRedSender("rae", "roy");
    ImageView avatar = ((ListView) messages.findViewById(android.R.id.list)).getChildAt(0)
        .findViewById(R.id.sam_message_avatar);

    // As the list recycles a row: bound first to Sue, whose profile is not stored yet, then to
    // Roy, whose profile is.
    AvatarLoader.loadProfileAvatar(messages, "sue", "rae", avatar);
    AvatarLoader.loadProfileAvatar(messages, "roy", "rae", avatar);
    AppHost.run();

    assertEquals(Color.RED, avatarColor(avatar));
  }

  @Test
  public void threadsAreListedFilteredByNameAndHidden() {
    Users.create("mia", "secret1", 2, LATITUDE, LONGITUDE);
    Users.create("max", "secret2", 1, LATITUDE, LONGITUDE);
    Users.create("moe", "secret3", 1, LATITUDE, LONGITUDE);
    Users.call("POST", "message/send/max/mia", "{\"body\":\"Hello Mia\"}", "max:secret2");
    Users.call("POST", "message/send/moe/mia", "{\"body\":\"Coffee later?\"}", "moe:secret3");

    MessagesActivity messages = openMessages((HomeActivity) AppHost.logIn("mia", "secret1"));
    ListView list = messages.findViewById(android.R.id.list);
    assertEquals(2, list.getCount());
    AppHost.screenshot("messages-threads");

    SearchView search = messages.findViewById(R.id.msgSearchView);
    // Passing false sets the query without submitting it. The filter runs as the text changes, and
    // "ma" matches max but not moe.
    search.setQuery("ma", false);
    AppHost.run();
    assertEquals(1, list.getCount());
    assertEquals(0, positionOf(list, "max"));
    search.setQuery("", false);
    AppHost.run();
    assertEquals(2, list.getCount());

    // Long-press selection and the action mode's delete item, as a person hides a thread.
    list.setItemChecked(positionOf(list, "max"), true);
    ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
    ActionMode.Callback callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
    callback.onActionItemClicked(mode, new RoboMenuItem(R.id.item_delete));
    AppHost.run();

    assertEquals(1, list.getCount());
    assertEquals(0, positionOf(list, "moe"));
    AppHost.screenshot("messages-hidden");
    Store store = AppHost.server().store();
    synchronized (store) {
      assertTrue(store.account("mia").hiddenThreads.containsKey("max"));
    }
    // Exactly one "Hide conv thread" command must be logged under SAMREST: hiding one thread sends
    // one request, not one per refresh.
    long deletes = ShadowLog.getLogsForTag("SAMREST").stream()
        .filter(log -> log.msg.contains("command: Hide conv thread")).count();
    assertEquals(1, deletes);
  }

  @Test
  public void hidingEveryThreadASearchShowsLeavesTheListEmpty() {
    Users.create("nia", "secret1", 2, LATITUDE, LONGITUDE);
    Users.create("ned", "secret2", 1, LATITUDE, LONGITUDE);
    Users.call("POST", "message/send/ned/nia", "{\"body\":\"Hello Nia\"}", "ned:secret2");

    MessagesActivity messages = openMessages((HomeActivity) AppHost.logIn("nia", "secret1"));
    ListView list = messages.findViewById(android.R.id.list);
    // The search's rows come from its own cursor, which the list's loader does not close.
    SearchView search = messages.findViewById(R.id.msgSearchView);
    // Hiding is done here while the search is active, so the rows come from the search's cursor,
    // not from the loader's cursor.
    search.setQuery("ne", false);
    AppHost.run();
    assertEquals(1, list.getCount());

    list.setItemChecked(0, true);
    ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
    ActionMode.Callback callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
    callback.onActionItemClicked(mode, new RoboMenuItem(R.id.item_delete));
    AppHost.run();

    // Both the adapter and the list must report zero. The search cursor is replaced as well, not
    // only the loader's data.
    assertEquals(0, list.getAdapter().getCount());
    assertEquals(0, list.getCount());
    AppHost.screenshot("messages-all-hidden");
  }
}
