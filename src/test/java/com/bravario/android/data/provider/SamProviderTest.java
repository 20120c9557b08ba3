package com.bravario.android.data.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.bravario.android.R;
import com.bravario.android.host.AppHost;
import com.bravario.android.host.AppTest;
import com.bravario.android.host.Users;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The request chain: a provider uri -> QueryService -> the server -> SQLite and the fetch state. */
public class SamProviderTest extends AppTest {

  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  @Test
  public void aServerErrorIsStoredAsAFailedFetchWithTheServersMessage() {
    Uri uri = ProviderQuery.buildMessagesUriForMode("nobody", "nobody", 0, false, false);

    assertNull(resolver.query(uri, null, null, null, null));
    AppHost.run();

    FetchState state = FetchState.queryFromResolver(resolver, uri);
    assertEquals(3, state.state);
    // The server's 404 {"messages": {"Deleted": ...}} in the app's words.
    assertArrayEquals(new String[] {RuntimeEnvironment.getApplication().getString(R.string.sam_profile_error_deleted)},
        state.messages);
  }

  @Test
  public void mode0ReadsTheCacheElseFetchesMode1AlwaysFetchesMode2NeverFetches() {
    Users.create("modal", "secret1", 2, LATITUDE, LONGITUDE);

    // Mode 2 with nothing cached: an empty cursor and no request.
    try (Cursor cached = resolver.query(uri(2), null, null, null, null)) {
      assertEquals(0, cached.getCount());
    }
    AppHost.run();
    assertEquals(0, FetchState.queryFromResolver(resolver, uri(2)).state);

    // Mode 0 with nothing cached fetches; once stored, mode 0 and mode 2 read the cache.
    assertNull(resolver.query(uri(0), null, null, null, null));
    AppHost.run();
    Users.call("PUT", "user/profile/modal", "{\"city\": \"Ottawa\"}", "modal:secret1");
    assertEquals("Toronto", city(0));
    AppHost.run();
    assertEquals("Toronto", city(2));

    // Mode 1 fetches even with a cached row.
    assertNull(resolver.query(uri(1), null, null, null, null));
    AppHost.run();
    assertEquals("Ottawa", city(0));
  }

  private static Uri uri(int mode) {
    return ProviderQuery.buildMessagesUriForMode("modal", "modal", mode, false, false);
  }

  private String city(int mode) {
    try (Cursor cursor = resolver.query(uri(mode), null, null, null, null)) {
      assertNotNull(cursor);
      cursor.moveToFirst();
      return cursor.getString(cursor.getColumnIndex("city"));
    }
  }
}
